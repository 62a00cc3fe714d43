/*
 * Reacts to a new Firebase instance ID token by saving it in the "device" preferences under
 * FIREBASE_TOKEN. When a user is signed in, meaning a non-empty auth_token in "preferences", it
 * also registers the token with the tenant API together with the OS name. The upload is
 * asynchronous, its outcome is only logged, and it is not retried.
 */
package com.solvitra.truemobilehealth.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solvitra.truemobilehealth.MainApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FBInstanceIDService";

    public static final String FIREBASE_TOKEN = "firebase_token";
    public static final String TOKEN_OS = "android";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Saved before the sign-in check, so the token is kept locally even when no upload
        // happens.
        getSharedPreferences("device", MODE_PRIVATE).edit().putString(FIREBASE_TOKEN, refreshedToken).apply();

        String authToken = getSharedPreferences("preferences", MODE_PRIVATE).getString("auth_token", "");

        if (!authToken.isEmpty()) {
            Call<Void> postDevice = MainApplication.tenantApi.postDevice(authToken, refreshedToken, TOKEN_OS);
            postDevice.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d("postDevice", "Stored token on server: " + refreshedToken);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.d("postDevice", "Failed to store token on server: " + refreshedToken);
                }
            });
        }

    }
}
