/* Stand-in for Google Play services (see ConnectionResult): an API a client can be built with. */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
