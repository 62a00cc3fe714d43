/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid): the served version needs an
 * initialised FirebaseApp and Google's servers. The push token is the one the token source last
 * handed in.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Null until a token is handed in; nothing here starts generating one.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
