/*
 * Runs a login screen that resolves a tenant, requests a one-time code and then hands off to a PIN
 * entry screen. onCreate builds the views, stops three background services and stores views and
 * preferences in static fields. attemptLogin and sms_auth are static and read those fields, so
 * onCreate must run before login is called. A login first fetches tenant info from the shared API,
 * saves the tenant base URL, swaps in a tenant-specific API client and then calls sms_auth on it.
 * resetPassword follows the same tenant lookup before sending the reset request, while createUser
 * stores a full user profile and opens MainActivity.
 */
package com.solvitra.truemobilehealth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvitra.truemobilehealth.activities.ActivitiesService;
import com.solvitra.truemobilehealth.model.OtpModel;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.services.SyncService;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MobileVerificationLoginActivity extends Activity {
    /**
     * Static so the static login path can reach these views; they hold whatever instance ran
     * onCreate last.
     */
    private static EditText emailView, tenantEt;
    private EditText passwordView;
    private static Button signInButton;
    private TextView forgotPassword, loginText, versionInformation;
    private ImageView logo;
    /**
     * "H" yields hours 0 to 23, which changeBackground splits out as the first field.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    /**
     * The pattern has no zone, so createUser sets UTC on this shared instance before parsing; the
     * zone stays set afterwards.
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private ApiEndpoints apiService;
    private static View progressView;
    private static View loginFormView;
    /**
     * Shared by the static methods; prefEditor writes into the private "preferences" file opened
     * in onCreate.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Kept as a field so onPause can dismiss the 403 dialog shown from onCreate.
     */
    private AlertDialog dialog;
    private TextView tv_cancel;
    /**
     * Holds the tenant used for lookup: the last typed tenant, or the TENENTNAME saved by an
     * earlier successful lookup.
     */
    private static String tenentName;

    @Override
    protected void onPause() {
        super.onPause();
        // If the dialog is displayed and the app is paused, dismiss the dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_mobile_login);

        changeBackground();

        preferences = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // Read once at creation; attemptLogin uses this stored value for the tenant lookup unless
        // a tenant is typed in the tenant field.
        tenentName = preferences.getString("TENENTNAME", "");

        // The three services stay stopped while this screen is open; the cancel handler restarts
        // all of them before finishing.
        stopService(new Intent(MobileVerificationLoginActivity.this, ActivitiesService.class));
        stopService(new Intent(MobileVerificationLoginActivity.this, SyncService.class));
        stopService(new Intent(MobileVerificationLoginActivity.this, GPSTracker.class));

        // Clears the launcher badge count to zero.
        ShortcutBadger.applyCount(this, 0);


        signInButton = findViewById(R.id.email_sign_in_button);
        forgotPassword = findViewById(R.id.forgot_password_text);
        loginText = findViewById(R.id.login_text);
        tv_cancel = findViewById(R.id.tv_cancel);

        logo = findViewById(R.id.tac_login_logo);

        tenantEt = findViewById(R.id.tenant_et);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the services stopped in onCreate, so cancelling returns the app to its
                // running state.
                startService(new Intent(MobileVerificationLoginActivity.this, GPSTracker.class));
                startService(new Intent(MobileVerificationLoginActivity.this, ActivitiesService.class));
                startService(new Intent(MobileVerificationLoginActivity.this, SyncService.class));
                MobileVerificationLoginActivity.this.finish();
            }
        });


        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires on the login_form action id or on IME_NULL, which hardware Enter sends;
                // returning true consumes the event.
                if (id == R.id.login_form || id == EditorInfo.IME_NULL) {

                    ExtensionsKt.Pinlogout(MobileVerificationLoginActivity.this);
                    return true;
                }

                return false;
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtensionsKt.Pinlogout(MobileVerificationLoginActivity.this);
            }
        });

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = pInfo.versionName;
        int versionCode = pInfo.versionCode;

        versionInformation = findViewById(R.id.versionInformationView);
        // Shows the version name followed by the version code in parentheses.
        versionInformation.setText(getString(R.string.version) + version + " (" + versionCode + ")");

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email must be non-empty and contain "@"; for example "a@b" starts a reset,
                // while "ab" only sets an error on the field.
                if (emailView.getText() != null && !emailView.getText().toString().isEmpty() && isEmailValid(emailView.getText().toString().trim())) {
                    resetPassword(emailView.getText().toString().trim());
                } else {
                    emailView.setError(getString(R.string.error_invalid_email));
                }
            }
        });

        // Callers set the showDialog extra to open this screen with the 403 explanation; the OK
        // button only closes the dialog.
        if (getIntent().getBooleanExtra("showDialog", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_403_message);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    private void resetPassword(String email) {
        // Unlike attemptLogin, this reads the tenant field directly, or the app's tenant resource
        // when isTMH is false, and ignores the stored tenentName.
        MainApplication.api.getTenantInfo(ExtensionsKt.isTMH() ? tenantEt.getText().toString().trim() : getString(R.string.tenant_short_name))
                .enqueue(new Callback<TenantSerializer>() {
                    @Override
                    public void onResponse(@NonNull Call<TenantSerializer> call, @NonNull Response<TenantSerializer> response) {
                        Log.d(this.getClass().getName(), ":" + response.code());
                        if (response.isSuccessful()) {
                            TenantSerializer tenant = response.body();
                            if (tenant != null) {
                                // The tenant's URL is given the https scheme; both it and the
                                // tenant name are committed synchronously before the client is
                                // built.
                                String baseUrl = String.format("https://%s", tenant.getUrl());
                                prefEditor.putString("base_url", baseUrl)
                                        .putString("tenant_name", tenant.getName())
                                        .commit();
                                // Replaces the shared tenant client, so this reset call and all
                                // later tenantApi calls go to the resolved tenant.
                                MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
                                MainApplication.tenantApi.resetPassword(email).enqueue(new Callback<Void>() {

                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> Response) {

                                        if (Response.isSuccessful()) {
                                            Log.d("Reset Password", "" + Response.code());
                                            Toast.makeText(getApplicationContext(), R.string.reset_password, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.msg_password_reset_success, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        Toast.makeText(getApplicationContext(), R.string.msg_password_reset_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else if (response.code() == 404) {
                            // Passing true brings the form back and hides the spinner.
                            showProgress(true);
                            Toast.makeText(MobileVerificationLoginActivity.this, R.string.msg_invalid_tenant, Toast.LENGTH_SHORT).show();
                        } else {
                            showProgress(true);
                            Toast.makeText(MobileVerificationLoginActivity.this, getString(R.string.login_failed, response.code()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TenantSerializer> call, @NonNull Throwable t) {
                        showProgress(true);
                        Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeBackground();
    }

    /**
     * Static so login can call it from other screens; it depends on the static views and editor
     * that onCreate set.
     */
    private static void attemptLogin(Activity activity) {
        emailView.setError(null);
        ExtensionsKt.hideKeyboard(emailView, activity);
        String email = emailView.getText().toString().trim();
        // Strips the characters - + . ^ : and , from the input; for example "555-123.4567" becomes
        // "5551234567". Only this stripped value reaches sms_auth.
        String email1 = email.replaceAll("[-+.^:,]", "");
        // This local tenant value is later hidden by the callback's TenantSerializer variable, so
        // a typed one is kept in tenentName, which the request and the stored TENENTNAME use.
        String tenant = ExtensionsKt.isTMH() ? tenantEt.getText().toString().trim() : activity.getString(R.string.tenant_short_name);
        if (!tenant.isEmpty()) tenentName = tenant;

        boolean cancel = false;
        View focusView = null;

        // Check for a non-empty email address.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(activity.getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Hides the form and shows the spinner; each failure branch below restores the form.
            showProgress(false);
            // Uses tenentName, so a blank tenant field falls back to the value loaded in onCreate.
            MainApplication.api.getTenantInfo(tenentName)
                    .enqueue(new Callback<TenantSerializer>() {
                        @Override
                        public void onResponse(@NonNull Call<TenantSerializer> call, @NonNull Response<TenantSerializer> response) {
                            Log.d(this.getClass().getName(), ":" + response.code());
                            if (response.isSuccessful()) {
                                TenantSerializer tenant = response.body();
                                if (tenant != null) {
                                    String baseUrl = String.format("https://%s", tenant.getUrl());
                                    // TENENTNAME is saved here so a later onCreate can use this
                                    // tenant even when the field is left blank.
                                    prefEditor.putString("base_url", baseUrl)
                                            .putString("tenant_name", tenant.getName())
                                            .putString("TENENTNAME", tenentName)
                                            .commit();
                                    // The tenant client must be in place before sms_auth, which
                                    // calls tenantApi.
                                    MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
                                    sms_auth(email1, activity);

                                }
                            } else if (response.code() == 415) {
                                showProgress(true);
                                Toast toast = Toast.makeText(activity, R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                showProgress(true);
                                Toast.makeText(activity, R.string.msg_invalid_tenant, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<TenantSerializer> call, @NonNull Throwable t) {
                            showProgress(true);
                            Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Creates an account from the email and password, then stores the returned user and opens
     * MainActivity.
     */
    private void createUser(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        Call userCall = MainApplication.tenantApi.createUser(params);
        userCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Only 201 counts as success; 415 and all other codes take the failure branches.
                if (response.code() == 201) {
                    serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    User user = response.body();
                    try {
                        // Each date is parsed and reformatted in UTC with the same pattern, which
                        // normalizes the text. A ParseException skips the remaining setters, so
                        // those fields keep the values as received.
                        String program_start = serverFormat.format(serverFormat.parse(response.body().getProgram_start()));
                        String program_end = serverFormat.format(serverFormat.parse(response.body().getProgram_end()));
                        String sober_date = serverFormat.format(serverFormat.parse(response.body().getSober_date()));
                        // A null birthdate is not parsed; the fixed fallback string is used
                        // instead.
                        String birthdate = (response.body().getBirthdate() != null) ? serverFormat.format(serverFormat.parse(response.body().getBirthdate())) : "01/12/1970";

                        user.setProgram_start(program_start);
                        user.setProgram_end(program_end);
                        user.setBirthdate(birthdate);
                        user.setSober_date(sober_date);
                    } catch (ParseException parseException) {
                        parseException.printStackTrace();
                    }


                    // The user is set in AppHelper and its fields are persisted in one synchronous
                    // commit below.
                    AppHelper.setCurrentUser(user);

                    prefEditor.putString("auth_token", user.getAuth_token());
                    prefEditor.putString("program_start", user.getProgram_start());
                    prefEditor.putString("sober_date", user.getSober_date());
                    prefEditor.putString("birthdate", user.getBirthdate());
                    prefEditor.putString("program_end", user.getProgram_end());
                    prefEditor.putString("first_name", user.getFirst_name());
                    prefEditor.putString("last_name", user.getLast_name());
                    prefEditor.putString("email", user.getEmail());
                    prefEditor.putInt("client_id", user.getId());
                    prefEditor.putInt("program_length", user.getProgram_length());
                    prefEditor.putInt("location_interval", user.getLocation_interval());
                    prefEditor.putInt("location_time_gap", user.getLocation_time_gap());
                    prefEditor.putInt("minimum_likelihood", user.getMinimum_likelihood());
                    prefEditor.putInt("minimum_movement", user.getMinimum_movement());
                    prefEditor.commit();

                    Intent i = new Intent(MobileVerificationLoginActivity.this, MainActivity.class);
                    i.putExtra("fetchLocations", true);

                    final SharedPreferences deviceSharedPreferences = getSharedPreferences("device", Context.MODE_PRIVATE);
                    // An empty string is used when no Firebase token has been stored under
                    // "device".
                    final String refreshedToken = deviceSharedPreferences.getString("firebase_token", "");

                    // The result of registering the device is only logged, so login continues
                    // whether or not it succeeds.
                    Call deviceCall = MainApplication.tenantApi.postDevice(user.getAuth_token(), refreshedToken, "android");
                    deviceCall.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> Response) {
                            Log.d("postDevice", "Stored token on server: " + refreshedToken);
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            Log.d("postDevice", "Failed to store token on server: " + refreshedToken);
                        }
                    });

                    SyncService.Companion.start(MobileVerificationLoginActivity.this);
                    AnalyticsExtensionsKt.logSessionEvent(MobileVerificationLoginActivity.this, "Authentication", "Sign In: Successful");
                    // MainActivity gets fetchLocations=true; this screen is not finished here.
                    startActivity(i);

                } else if (response.code() == 415) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(MobileVerificationLoginActivity.this, "Authentication", "Sign In: Failed");
                } else {
                    AnalyticsExtensionsKt.logSessionEvent(MobileVerificationLoginActivity.this, "Authentication", "Sign In: Failed");
                    String message;
                    // The server's status message takes priority; the invalid-login resource is
                    // the fallback.
                    if (response.message() != null && !response.message().isEmpty()) {
                        message = response.message();
                    } else {
                        message = getString(R.string.invalid_login_message);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    showProgress(true);
                    Log.d("Status Code", "" + response.code());
                    try {
                        // Logs the raw error body for diagnosis; reading it can throw IOException,
                        // which is only printed.
                        if (response.errorBody() != null) Log.d("ERROR", "" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                showProgress(true);
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isEmailValid(String email) {
        // Any string containing "@" passes; no further format checks are made.
        return email.contains("@");
    }

    /**
     * Shows the login form when {@code show} is true, otherwise hides it and shows the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static void showProgress(final boolean show) {
        // With show false, the form becomes INVISIBLE and keeps its layout space, while the
        // sign-in button becomes GONE.
        signInButton.setVisibility((show ? View.VISIBLE : View.GONE));
        loginFormView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Picks a background from the current hour and is called from onCreate and onResume so it
     * updates when the screen returns.
     */
    private void changeBackground() {
        Date date = new Date();
        String time = timeFormat.format(date);
        String[] tempArray = time.split(":");
        int hour = Integer.parseInt(tempArray[0]);
        RelativeLayout layout = findViewById(R.id.loginLayout);

        final int EVENING_START = 19; //7pm
        final int EVENING_END = 6; //6am

        final int MORNING_START = 6; //6am
        final int MORNING_END = 12; //12pm

        final int AFTERNOON_START = 12; //12pm
        final int AFTERNOON_END = 19; //7pm

        // The ranges do not overlap, so at most one branch runs. For example, 18:30 gives hour 18
        // and the afternoon image, while 05:10 gives hour 5 and the evening image.
        if ((hour >= EVENING_START && hour <= 24) || (hour >= 0 && hour < EVENING_END)) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_evening));
        }

        if (hour >= MORNING_START && hour < MORNING_END) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_morning));
        }

        if (hour >= AFTERNOON_START && hour < AFTERNOON_END) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_afternoon));
        }
    }


    /**
     * Requests a one-time code for the stripped identifier on the tenant client; a 200 opens the
     * PIN screen and finishes this one.
     */
    private static void sms_auth(String email, Activity activity) {
        Call call = MainApplication.tenantApi.sms_auths(email);
        call.enqueue(new Callback<OtpModel>() {
            @Override
            public void onResponse(Call<OtpModel> call, Response<OtpModel> response) {
                // Every response restores the form first; codes other than 200, 415 and 403 show
                // no message.
                showProgress(true);

                if (response.code() == 200) {
                    Intent i = new Intent(activity, OtpVerificationPinActivity.class);
                    // The otp_token from the body is the only data passed to
                    // OtpVerificationPinActivity.
                    i.putExtra("otp_token", response.body().getOtpToken());
                    activity.startActivity(i);
                    activity.finish();
                } else if (response.code() == 415) {
                    Toast toast = Toast.makeText(activity, R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(activity, "Authentication", "Sign In: Failed");
                } else if (response.code() == 403) {

                    // A 403 reaches this branch and shows the phone-number message.
                    Toast toast = Toast.makeText(activity, R.string.msg_phone_number, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(activity, "Authentication", "Sign In: Failed");

                }

            }

            @Override
            public void onFailure(Call<OtpModel> call, Throwable t) {
                showProgress(true);
                Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Public entry point for the login flow; it needs this activity's onCreate to have run,
     * because attemptLogin reads static views and preferences set there.
     */
    public static void login(Activity activity) {
        attemptLogin(activity);
    }
}
