package com.solvitra.truemobilehealth;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client. Without an address it talks to the tenant directory, whose address is
 * the setting "tmh.api.url" (a system property) or, when unset, this machine's port 8443.
 * Replies are handed to the callbacks on the main thread.
 */
public class RetrofitClient {
    public static final String API_URL_SETTING = "tmh.api.url";
    private static final String DEFAULT_API_URL = "https://localhost:8443/";

    private final Retrofit retrofit;

    public RetrofitClient() {
        this(System.getProperty(API_URL_SETTING, DEFAULT_API_URL));
    }

    public RetrofitClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public ApiEndpoints getApiEndpoints() {
        return retrofit.create(ApiEndpoints.class);
    }
}
