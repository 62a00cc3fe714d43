/*
 * Keeps app-wide state for the rest of the code: the API clients, the current activity, and
 * whether the app is in the background. onCreate builds the shared API clients and plants a remote
 * Timber log tree. It also registers this object for activity and process lifecycle callbacks.
 * Those callbacks track the most recent activity and count started activities, so that SyncService
 * runs only while at least one activity is started. Each time MainActivity is created or resumed,
 * a few server settings are fetched through tenantApi and stored in the settings preferences.
 */
package com.solvitra.truemobilehealth;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.services.SyncService;

import me.valvivex.papertrail.timber.PapertrailTree;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Built in onCreate from the default RetrofitClient constructor; tenantApi stays null until a
     * base_url is stored or setTenantApi is called.
     */
    public static ApiEndpoints api;
    public static ApiEndpoints tenantApi;
    /**
     * Set on create, start and resume but never cleared on stop or destroy, so it can still point
     * to an activity that has finished.
     */
    private static Activity activity;
    /**
     * Driven by process-wide lifecycle events, separately from numberOfActivities, so the two
     * signals can briefly disagree.
     */
    public static boolean inBackground;
    public static int numberOfActivities;

    /**
     * True before the first activity starts and after the last one stops.
     */
    public static Boolean isBackgrounded() {
        return numberOfActivities == 0;
    }
    public static Activity getActivity() {
        return activity;
    }

    /**
     * Called through the process lifecycle when the whole app
     * moves to the background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackgrounded() {
        inBackground = true;
        // Resetting this on every background means the flag lasts only for one foreground session.
        AppHelper.skipPinForTwilio = false;
        AnalyticsExtensionsKt.logSessionEvent(this, "Backgrounded", "Standard");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForegrounded() {
        inBackground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MainApplication.activity = activity;

        // Runs on both create and resume, so a fresh launch of MainActivity requests settings
        // twice.
        if(activity instanceof MainActivity){
            loadSettings();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MainApplication.activity = activity;

        // The first started activity starts syncing; rotations or hand-offs between activities do
        // not restart it while the count stays above zero.
        if (numberOfActivities == 0) {
            SyncService.Companion.start(this);
        }

        // Counted on start and decremented on stop, so a pause and resume leave it unchanged.
        numberOfActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MainApplication.activity = activity;

        if(activity instanceof MainActivity){
            loadSettings();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        numberOfActivities--;

        // Stop can arrive without a counted start, so the count is clamped rather than allowed to
        // go negative and block the next sync start.
        if (numberOfActivities < 0)
            numberOfActivities = 0;

        if (numberOfActivities == 0)
            SyncService.Companion.stop(this);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before any activity exists, so the first start and resume are not missed.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(this);

        api = new RetrofitClient().getApiEndpoints();
        // The empty default means no saved tenant URL, which leaves tenantApi null and makes
        // loadSettings do nothing.
        if (!getSharedPreferences("preferences", MODE_PRIVATE).getString("base_url", "").isEmpty()) {
            tenantApi = new RetrofitClient(getSharedPreferences("preferences", MODE_PRIVATE).getString("base_url", "")).getApiEndpoints();
        }

        SharedPreferences pref = getSharedPreferences("preferences", MODE_PRIVATE);

        // The system name carries the stored client id, or 0 when none is saved; host and port can
        // be overridden through system properties.
        PapertrailTree t = new PapertrailTree.Builder()
                .system("Android-ClientId-" + pref.getInt("client_id", 0))
                .program(getResources().getString(R.string.tenant_short_name) + "-android-4.1.0-4500")
                .logger("")
                .host(System.getProperty("papertrail.host", "logs6.papertrailapp.com"))
                .port(Integer.getInteger("papertrail.port", 19740))
                .priority(android.util.Log.INFO)
                .build();

        // From here on, Timber log calls at INFO or above are also sent to the remote log tree.
        Timber.plant(t);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before onCreate runs, so classes kept in secondary dex files can be loaded
        // during startup.
        MultiDex.install(this);
    }

    /**
     * setTenantApi
     * replaces the tenant specific api
     */
    public static void setTenantApi(ApiEndpoints api) {
        // Later loadSettings calls use the replacement client.
        tenantApi = api;
    }

    //region Settings Methods
    private void loadSettings(){
        if(tenantApi == null){
            return;
        }

        // A missing token is sent as an empty string rather than skipping the request.
        String token = getSharedPreferences("preferences", MODE_PRIVATE).getString("auth_token", "");
        String[] terms = {
                "calls_enabled",
                "client_term",
                "coach_term"
        };

        Call<JsonObject> call = tenantApi.getSettings(token, terms);

        // The request is asynchronous, so the stored settings change only after loadSettings has
        // returned.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(this.getClass().getName(), "** Loaded Settings **");
                    try {
                        // A null body or missing key throws here and is caught below; because
                        // callsEnabled is read first, a missing calls_enabled leaves both stored
                        // values unchanged.
                        Boolean calls_enabled_term = response.body().get("calls_enabled").getAsBoolean();
                        ExtensionsKt.getSettingsPrefs(getApplicationContext()).edit().putBoolean("callsEnabled",calls_enabled_term).apply();
                        ExtensionsKt.getSettingsPrefs(getApplicationContext()).edit().putString("coach_term",response.body().get("coach_term").getAsString()).apply();
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // On a non-2xx response the previously stored settings stay in place.
                    Log.e(this.getClass().getName(), response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // valueOf turns a null message into the text "null" instead of passing null to the
                // logger.
                Log.e(this.getClass().getName(), String.valueOf(t.getMessage()));
            }
        });
    }
    //endregion
}
