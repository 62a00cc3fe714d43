/*
 * Background service that drains AppHelper's queue of progress entries recorded offline, posting
 * each with its original creation time. Each start resolves the auth token, enqueues one request
 * per queued entry, then clears the queue. Replies arrive later and, when a body is returned, are
 * stored against the entry's temporary id. A 401 reply clears preferences and tables and opens the
 * login screen.
 */
package com.solvitra.truemobilehealth.activities;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.LoginActivity;
import com.solvitra.truemobilehealth.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddProgressService extends IntentService {

    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DatabaseHandler dbHandler;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    private String authToken;

    @SuppressWarnings("unused")
    public AddProgressService() {
        // The string names the worker thread that runs onHandleIntent.
        super("ActivitiesService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("Start", "Add Service");
        dbHandler = DatabaseHandler.getInstance(getApplicationContext());
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // With no current user, getAuth_token on null throws, and the token saved in preferences
        // is used instead, defaulting to empty.
        try {
            authToken = AppHelper.getCurrentUser().getAuth_token();
        } catch (NullPointerException e) {
            authToken = preferences.getString("auth_token", "");
        }

        for (ActivityProgress progress : AppHelper.getOfflineProgressAdd()) {
            addProgress(progress.getActivity_id(), progress.getId(), progress.getDbDate(), progress.getClient_created_at());
        }
        // Cleared right after the requests are enqueued, before any reply, so a failed post is
        // only logged and is not sent again from this queue.
        AppHelper.getOfflineProgressAdd().clear();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super hands the intent to the worker thread for onHandleIntent.
        super.onStartCommand(intent, flags, startId);
        //return START_NOT_STICKY so the service is not recreated after being killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Destroyed", "Activity Service");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    /**
     * Posts one queued progress with the time it was recorded and, on success, updates the local
     * entry that has the temporary id.
     */
    public void addProgress(int activityId, final int id, final String dbDate, String createdAt) {
        MainApplication.tenantApi.postProgress(authToken, activityId, createdAt).enqueue(new Callback<ActivityProgress>() {
            @Override
            public void onResponse(Call<ActivityProgress> call, Response<ActivityProgress> response) {
                if (response.code() == 401) {
                    // Uses the editor made in onHandleIntent before the request was enqueued; it
                    // wipes every saved preference, including the token.
                    prefEditor.clear();
                    prefEditor.apply();
                    dbHandler.deleteTables();
                    AppHelper.LAST_ACTIVITIES_LOAD = "";
                    // Started from a non-activity context, so it needs its own task
                    getApplicationContext().startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                if (response.body() != null) {
                    // Restores the day key recorded offline, so the stored row keeps the day it
                    // was made rather than the day it was synced.
                    response.body().setDbDate(dbDate);
                    dbHandler.updateProgress(response.body(), id);
                } else {
                    Log.d("Body", "Null");
                    Log.d("Response Code", response.code() + "");
                }
            }

            @Override
            public void onFailure(Call<ActivityProgress> call, Throwable t) {
                Log.d("Progress", "Failed Add");
            }
        });
    }


}
