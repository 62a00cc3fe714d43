/*
 * Stand-in for Google Play services (com.google.android.gms), which works through the Play
 * services app these machines lack. Why a connection failed.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
