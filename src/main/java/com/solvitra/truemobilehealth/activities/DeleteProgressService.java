/*
 * Sends the deletions of activity progress that were queued while offline to the server, one
 * asynchronous request per queued id. onHandleIntent runs on the IntentService worker thread,
 * picks the auth token and drains the shared queue into a local copy. removeProgress then enqueues
 * a Retrofit call whose callback does one of three things: it ignores the result, ends the session
 * on 401, or puts the id back on the queue when the request fails. The token, preferences editor
 * and database handler are kept in fields because the callbacks read them after onHandleIntent has
 * returned.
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

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.LoginActivity;
import com.solvitra.truemobilehealth.MainApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteProgressService extends IntentService{
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DatabaseHandler dbHandler;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    /**
     * Set on each intent before any request is built, and every delete sent for that intent uses
     * this value.
     */
    private String authToken;

    public DeleteProgressService() {
        super("ActivitiesService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("Start", "Delete Service");
        dbHandler = DatabaseHandler.getInstance(this.getApplicationContext());
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // When there is no current user, the NullPointerException is caught and the token saved in
        // preferences is used instead, or an empty string if none was saved.
        try{
            authToken = AppHelper.getCurrentUser().getAuth_token();
        }catch (NullPointerException e){
            authToken = preferences.getString("auth_token","");
        }
        // Each queued id is passed as the activity and its mapped value as the day; an id missing
        // from the offline progress map would fail when unboxed to int.
        // The list is emptied before the requests are queued, so a delete that fails to reach the
        // server and is queued again stays queued.
        List<Integer> queued = new ArrayList<>(AppHelper.getOfflineProgressDel());
        AppHelper.getOfflineProgressDel().clear();
        for (int id : queued) {
            removeProgress(AppHelper.getOfflineProgressMap().get(id),id);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass call is what hands the intent to the worker thread. Only its return value
        // is replaced, so a killed process does not restart the service.
        super.onStartCommand(intent, flags, startId);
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
        return null;
    }

    /**
     * day and activity go to the API in that order, and only activity is put back on the queue
     * when the request fails.
     */
    public void removeProgress(int day, int activity){
        Call<Void> activities = MainApplication.tenantApi.deleteProgress(authToken,day,activity);
        activities.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("DELRESP", response.code()+"");
                // A 200 needs no action, and any code other than 200 or 401 is dropped without
                // being queued again.
                switch (response.code()){
                    case 200:
                        break;
                    // A 401 ends the session: all preferences and database tables are wiped and
                    // the activities load marker is reset before the login screen opens.
                    case 401:
                        prefEditor.clear();
                        prefEditor.apply();
                        dbHandler.deleteTables();
                        AppHelper.LAST_ACTIVITIES_LOAD = "";
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        // Started from a non-activity context, so a new task is required
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(loginIntent);
                        break;
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("DEL FAIL", String.valueOf(t.getMessage()));
                AppHelper.getOfflineProgressDel().add(activity);
            }
        });
    }
}
