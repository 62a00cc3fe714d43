/*
 * Runs the sign-in screen: it clears any running background services and invitation state, handles
 * an incoming https invitation link, and skips straight to MainActivity when a stored auth token
 * and base URL exist. A sign-in first asks the shared api for the tenant's host, stores it as
 * base_url, rebuilds MainApplication.tenantApi against it, and then requests an SMS code whose
 * token is passed to OtpVerificationActivity. Forgot-password uses the same tenant lookup before
 * calling the tenant's reset endpoint. The Retrofit callbacks share the preferences editor and
 * toggle the form and progress views through showProgress, whose flag means "show the form".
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
import android.net.Uri;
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
import com.solvitra.truemobilehealth.services.LocationsService;
import com.solvitra.truemobilehealth.services.SyncService;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity {
  private ApiEndpoints apiService;
  /**
   * 24-hour pattern without a leading zero; changeBackground only reads the hour before the first
   * colon.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
  // UI references.
  private EditText emailView;
  private EditText passwordView;
  private EditText tenantEt;
  private TextView forgotPassword;
  private TextView loginText;
  private View loginFormView;
  private View progressView;
  private TextView versionInformation;
  private Button signInButton;
  private ImageView logo;
  /**
   * Has no zone marker; createUser sets it to UTC before parsing, so both parsing and formatting
   * are done in UTC.
   */
  private SimpleDateFormat serverFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * Holds the session keys (auth_token, base_url, user fields) and the invitation keys that this
   * screen writes and reads back on the next launch.
   */
  private SharedPreferences preferences;
  /**
   * One editor is reused for every write; some writes use apply and some use commit, and each call
   * persists everything queued on it so far.
   */
  private SharedPreferences.Editor prefEditor;
  /**
   * Set only when the launching link uses the https scheme; otherwise it stays empty and is still
   * forwarded to MainActivity.
   */
  private String hostUrl = "";
  /**
   * Only created when the showDialog extra is set; kept so onPause and the auto-login path can
   * dismiss it.
   */
  private AlertDialog dialog;

  @Override
  protected void onPause() {
    super.onPause();
    // Dismissing here keeps the 403 dialog from staying attached to a window that is going away.
    if (dialog != null)
      dialog.dismiss();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Crash reporting and analytics start before the layout and preferences are set up.
    Fabric.with(this, new Crashlytics());
    FirebaseAnalytics.getInstance(this);
    setContentView(R.layout.activity_login);
    changeBackground();
    preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
    prefEditor = preferences.edit();
    // Stopping the location, activity and sync services here means no background work runs while
    // nobody is signed in; createUser restarts syncing after a successful sign-in.
    stopService(new Intent(this, LocationsService.class));
    stopService(new Intent(this, ActivitiesService.class));
    stopService(new Intent(this, SyncService.class));
    // Resets the launcher icon badge count to zero.
    ShortcutBadger.applyCount(this, 0);
    // Set up the login form.
    signInButton = (Button) findViewById(R.id.email_sign_in_button);
    forgotPassword = (TextView) findViewById(R.id.forgot_password_text);
    loginText = (TextView) findViewById(R.id.login_text);
    logo = (ImageView) findViewById(R.id.tac_login_logo);
    tenantEt = (EditText) findViewById(R.id.tenant_et);
    emailView = (EditText) findViewById(R.id.email);
    passwordView = (EditText) findViewById(R.id.password);

    // Invitation state is cleared on every launch, so only a link handled below can set it again.
    prefEditor.putString("invitation_token", "").apply();
    prefEditor.putString("tenant", "").apply();
    prefEditor.putBoolean("Invitation", false).apply();


    // Link handling runs only when the launching intent carries extras; an intent with data but no
    // extras skips it.
    if (getIntent().getExtras() != null) {
      try {
        Uri appLinkData = getIntent().getData();

        if (appLinkData != null) {
          String _host = appLinkData.getScheme();
          Log.e("getHost", _host);

          if (!TextUtils.isEmpty(_host) && _host.equals("https")) {
            Log.e("getHost", appLinkData.getHost());
            hostUrl = appLinkData.toString();

            // A link with no path segments is sent to the browser in the else branch below.
            if (!appLinkData.getPathSegments().isEmpty()) {

              try {
                final URL url = new URL(appLinkData.toString());

                Uri Redirectedurl = Uri.parse(url.toURI().toString());
                // With an invitation_token query parameter, an existing stored session is logged
                // out first and the token is then read from the link's redirect; without one, the
                // link is handed to the browser.
                if (Redirectedurl.getQueryParameter("invitation_token") != null) {
                  if (!preferences.getString("auth_token", "").isEmpty() && !preferences.getString("base_url", "").isEmpty()) {
                    ExtensionsKt.Acceptlogout(LoginActivity.this);
                  }
                  try {
                    // Resolve the invitation link's redirect to read the token and tenant from it
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          HttpURLConnection con;
                          // The request runs on this background thread because Android rejects
                          // network calls on the main thread.
                          con = (HttpURLConnection) url.openConnection();
                          // Redirects are not followed so the first response's Location header can
                          // be read; if that header is missing, new URL(null) throws, the outer
                          // catch logs it, and nothing is stored.
                          con.setInstanceFollowRedirects(false);
                          URL redirectedUrl = new URL(con.getHeaderField("Location"));
                          Uri uri = Uri.parse(redirectedUrl.toURI().toString());
                          if (uri.getQueryParameter("invitation_token") != null) {
                            try {
                              // These values are later compared with the entered tenant in
                              // attemptLogin to set the Invitation flag.
                              prefEditor.putString("invitation_token", uri.getQueryParameter("invitation_token")).apply();
                              prefEditor.putString("tenant", uri.getQueryParameter("tenant")).apply();
                            } catch (Exception e) {
                              e.printStackTrace();
                            }

                          }
                          Log.v("Full URL", "" + redirectedUrl.getHost() + redirectedUrl.getPath());
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      }
                    }).start();
                  } catch (Exception io) {
                    Log.e("Exception", "" + io.getMessage());
                  }
                } else {
                  // Links without an invitation token are reopened in a browser by restricting the
                  // view intent to that package; NEW_TASK starts it outside this activity's task.
                  Intent sendIntent = new Intent(Intent.ACTION_VIEW, appLinkData);
                  sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  sendIntent.setPackage("com.android.chrome");
                  startActivity(sendIntent);
                }
              } catch (IOException e) {
                e.printStackTrace();
              }

            } else {
              Intent sendIntent = new Intent(Intent.ACTION_VIEW, appLinkData);
              sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              sendIntent.setPackage("com.android.chrome");
              startActivity(sendIntent);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      prefEditor.putString("invitation_token", "").apply();
      prefEditor.putString("tenant", "").apply();
      prefEditor.putBoolean("Invitation", false).apply();
    }


    emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // The editor action whose id matches login_form, or IME_NULL, signs in; any other action
        // keeps the default handling.
        if (id == R.id.login_form || id == EditorInfo.IME_NULL) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });


    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptLogin();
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

    // Shown as "version (code)" in the footer, appended to the version label string.
    String version = pInfo.versionName;
    int verCode = pInfo.versionCode;

    versionInformation = (TextView) findViewById(R.id.versionInformationView);
    versionInformation.setText(getString(R.string.version) + version + " (" + verCode + ")");

    forgotPassword.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The reset needs a non-empty email that passes isEmailValid; otherwise the field shows an
        // error and no request is sent.
        if (emailView.getText() != null && !emailView.getText().toString().isEmpty() &&
            isEmailValid(emailView.getText().toString().trim())) {
          resetPassword(emailView.getText().toString().trim());
        } else {
          emailView.setError(getString(R.string.error_invalid_email));
        }
      }
    });
    // A caller that sets showDialog gets the 403 message once; the OK button only closes the
    // dialog.
    if (getIntent().getBooleanExtra("showDialog", false)) {
      final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(R.string.error_403_message);
      alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
      });

      dialog = alertDialogBuilder.create();
      dialog.show();
    }
    // Auto-login: both the token and the tenant base URL must be stored, because later API calls
    // need both; createUser writes the same keys read here.
    if (!preferences.getString("auth_token", "").isEmpty() && !preferences.getString("base_url", "").isEmpty()) {
      // Missing integer settings fall back to 90, 15, 60, 40 and 30; missing strings become empty.
      AppHelper.setCurrentUser(new User(preferences.getInt("client_id", 0),
          preferences.getString("first_name", ""),
          preferences.getString("last_name", ""),
          preferences.getString("email", ""),
          preferences.getString("auth_token", ""),
          preferences.getString("sober_date", ""),
          preferences.getString("birthdate", ""),
          preferences.getString("program_start", ""),
          preferences.getString("program_end", ""),
          preferences.getInt("program_length", 90),
          preferences.getInt("location_interval", 15),
          preferences.getInt("location_time_gap", 60),
          preferences.getInt("minimum_likelihood", 40),
          preferences.getInt("minimum_movement", 30)));
      Intent intent = new Intent(LoginActivity.this, MainActivity.class);
      // Carries the invitation link, or an empty string, into MainActivity.
      intent.putExtra("hostUrl", hostUrl);
      if (dialog != null)
        dialog.dismiss();
      startActivity(intent);
    }


  }

  private void resetPassword(final String mEmail) {
    // The tenant comes from the tenant field when isTMH() is true, otherwise from the
    // tenant_short_name resource, matching attemptLogin.
    MainApplication.api.getTenantInfo(ExtensionsKt.isTMH() ? tenantEt.getText().toString().trim() : getString(R.string.tenant_short_name)).enqueue(new Callback<TenantSerializer>() {
      @Override
      public void onResponse(@NonNull Call<TenantSerializer> call, @NonNull Response<TenantSerializer> response) {
        Log.d(getClass().getName(), ":" + response.code());
        if (response.isSuccessful()) {
          TenantSerializer tenant = response.body();
          if (tenant != null) {
            String baseUrl = String.format("https://%s", tenant.getUrl());
            // Overwrites base_url and tenant_name even though no one is signed in; commit writes
            // them synchronously before the reset call.
            prefEditor.putString("base_url", baseUrl).putString("tenant_name", tenant.getName()).commit();
            MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
            MainApplication.tenantApi.resetPassword(mEmail).enqueue(new Callback<Void>() {
              @Override
              public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                  Log.d("Reset Password", "" + response.code());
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
          // showProgress(true) puts the form back on screen after a tenant lookup failure.
          showProgress(true);
          Toast.makeText(LoginActivity.this, R.string.msg_invalid_tenant, Toast.LENGTH_SHORT).show();
        } else {
          showProgress(true);
          Toast.makeText(LoginActivity.this, getString(R.string.login_failed, response.code()), Toast.LENGTH_SHORT).show();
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
    // Recomputed on each resume so the background follows the current hour.
    changeBackground();
  }

  @Override
  public void onBackPressed() {
    // Back navigation is disabled on the login screen.
  }

  /**
   * Validates the login form and, if it is complete, looks up the tenant and
   * starts the SMS authentication for the entered account. If there are form
   * errors (missing fields), the errors are presented and no actual login
   * attempt is made.
   */
  private void attemptLogin() {
    // Reset errors.
    emailView.setError(null);
    passwordView.setError(null);

    // Hides the keyboard before validation so error messages and the progress view are visible.
    ExtensionsKt.hideKeyboard(emailView, this);

    // Store values at the time of the login attempt.
    final String email = emailView.getText().toString().trim();
    final String username = email.replaceAll("[-+.^:,]","");
    final String password = passwordView.getText().toString().trim();

    // Same tenant choice as resetPassword.
    final String tenant = ExtensionsKt.isTMH() ? tenantEt.getText().toString().trim() :
        getString(R.string.tenant_short_name);

    // Only the email, and the tenant when isTMH() is true, are checked; focusView records the
    // field that failed.
    boolean cancel = false;
    View focusView = null;

    // Check that an email address was entered.
    if (TextUtils.isEmpty(email)) {
      emailView.setError(getString(R.string.error_field_required));
      focusView = emailView;
      cancel = true;
    } else if (TextUtils.isEmpty(tenant) && ExtensionsKt.isTMH()) {
      tenantEt.setError(getString(R.string.error_field_required));
      focusView = tenantEt;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Hides the form and shows the spinner while the tenant lookup and SMS request are running.
      showProgress(false);

      MainApplication.api.getTenantInfo(tenant).enqueue(new Callback<TenantSerializer>() {
        @Override
        public void onResponse(@NonNull Call<TenantSerializer> call, @NonNull Response<TenantSerializer> response) {
          Log.d(getClass().getName(), ":" + response.code());
          if (response.isSuccessful()) {
            // When the entered tenant matches the one stored from an invitation link
            // (case-insensitive), the sign-in is marked as coming from that invitation.
            if (preferences.getString("tenant", "").equalsIgnoreCase(tenant))
              prefEditor.putBoolean("Invitation", true).apply();
            TenantSerializer tenantInfo = response.body();
            if (tenantInfo != null) {
              String baseUrl = String.format("https://%s", tenantInfo.getUrl());
              // Stores the entered tenant under TENENTNAME as well as the server-side name, then
              // commits before the tenant client is rebuilt.
              prefEditor.putString("base_url", baseUrl).putString("tenant_name", tenantInfo.getName()).putString("TENENTNAME", tenant).commit();
              // Every later tenant call, including sms_auth, goes through this client, so it must
              // be replaced before sms_auth runs.
              MainApplication.setTenantApi(
                  new RetrofitClient(baseUrl).getApiEndpoints());
              sms_auth(username);
            }
          } else if (response.code() == 415) {
            showProgress(true);
            Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_unsupported_version, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          } else {
            showProgress(true);
            Toast.makeText(LoginActivity.this, R.string.msg_invalid_tenant, Toast.LENGTH_SHORT).show();
          }
        }

        @Override
        public void onFailure(@NonNull Call<TenantSerializer> call, @NonNull Throwable t) {
          showProgress(true);
          Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Signs in with email and password; on 201 it normalises the dates, stores the session for
   * auto-login, registers the device token, starts syncing and opens MainActivity asking it to
   * fetch locations.
   */
  private void createUser(String username, String password) {
    HashMap<String, String> user = new HashMap<>();

    user.put("email", username);
    user.put("password", password);

    MainApplication.tenantApi.createUser(user).enqueue(new Callback<User>() {
      @Override
      public void onResponse(Call<User> call, Response<User> response) {
        // The form is restored for every response, success included.
        showProgress(true);
        if (response.code() == 201) {

          String _programStart;
          String _programEnd;
          String _soberDate;
          String _birthdate;

          // Set on each call because the formatter is a shared field.
          serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          User userAuth = response.body();

          try {
            // Parsing and then formatting rewrites each date in serverFormat's UTC pattern; if any
            // parse fails, the catch leaves all four fields as the server sent them, because the
            // setters run only after every parse succeeds.
            _programStart = serverFormat.format(serverFormat.parse(response.body().getProgram_start()));
            _programEnd = serverFormat.format(serverFormat.parse(response.body().getProgram_end()));
            _soberDate = serverFormat.format(serverFormat.parse(response.body().getSober_date()));
            // A null birthdate is replaced by a fixed literal instead of being parsed.
            _birthdate = response.body().getBirthdate() != null ? serverFormat.format(serverFormat.parse(response.body().getBirthdate())) : "01/12/1970";

            userAuth.setProgram_start(_programStart);
            userAuth.setProgram_end(_programEnd);
            userAuth.setBirthdate(_birthdate);
            userAuth.setSober_date(_soberDate);
          } catch (ParseException e) {
            e.printStackTrace();
          }

          AppHelper.setCurrentUser(userAuth);

          // These keys are the ones onCreate reads to rebuild the User on the next launch.
          prefEditor.putString("auth_token", userAuth.getAuth_token());
          prefEditor.putString("program_start", userAuth.getProgram_start());
          prefEditor.putString("sober_date", userAuth.getSober_date());
          prefEditor.putString("birthdate", userAuth.getBirthdate());
          prefEditor.putString("program_end", userAuth.getProgram_end());
          prefEditor.putString("first_name", userAuth.getFirst_name());
          prefEditor.putString("last_name", userAuth.getLast_name());
          prefEditor.putString("email", userAuth.getEmail());
          prefEditor.putInt("client_id", userAuth.getId());
          prefEditor.putInt("program_length", userAuth.getProgram_length());
          prefEditor.putInt("location_interval", userAuth.getLocation_interval());
          prefEditor.putInt("location_time_gap", userAuth.getLocation_time_gap());
          prefEditor.putInt("minimum_likelihood", userAuth.getMinimum_likelihood());
          prefEditor.putInt("minimum_movement", userAuth.getMinimum_movement());

          // commit writes synchronously, so the session is on disk before MainActivity starts.
          prefEditor.commit();

          final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
          intent.putExtra("fetchLocations", true);

          // Read from the separate "device" preferences; an empty string is sent when no token has
          // been stored yet.
          final String refreshedToken = getSharedPreferences("device", Context.MODE_PRIVATE).getString("firebase_token", "");
          // Save the device token to the backend
          MainApplication.tenantApi.postDevice(userAuth.getAuth_token(), refreshedToken, "android").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
              Log.d("postDevice", "Stored token on server");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
              Log.d("postDevice", "Failed to store token on server");
            }
          });

          // Restarts the sync service that onCreate stopped.
          SyncService.Companion.start(LoginActivity.this);
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Successful");
          startActivity(intent);
        } else if (response.code() == 415) {
          Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_unsupported_version, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Failed");
        } else if (response.code() == 403) {
          Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_phone_number, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Failed");
        } else {
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Failed");
          // The HTTP reason phrase is shown when present, otherwise the generic invalid-login
          // string.
          String captchaError = "";
          if (response.message() != null && !response.message().isEmpty()) {
            captchaError = response.message();
          } else {
              captchaError = getString(R.string.invalid_login_message);
          }
          Toast toast = Toast.makeText(getApplicationContext(), captchaError, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          showProgress(true);
          Log.d("Status Code", "" + response.code());
          try {
            // Reading the error body consumes it, so it is read only once, for the log.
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


  /**
   * Only checks for an '@', so "a@b" passes and "ab" fails.
   */
  private boolean isEmailValid(String email) {
    return email.contains("@");
  }

  /**
   * Shows the login form when {@code show} is true, otherwise hides it and
   * shows the progress UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    // show=true shows the form and hides the spinner; show=false does the reverse.
    loginText.setVisibility(show ? View.VISIBLE : View.GONE);
    signInButton.setVisibility(show ? View.VISIBLE : View.GONE);
    forgotPassword.setVisibility(show ? View.VISIBLE : View.GONE);
    loginFormView.setVisibility(show ? View.VISIBLE : View.GONE);
    progressView.setVisibility(show ? View.GONE : View.VISIBLE);
  }

  private void changeBackground() {
    // At 14:05:00 the pattern gives "14:05:00", the first part parses to 14, and the afternoon
    // background is chosen.
    String bTime = timeFormat.format(new Date());
    String hrs = bTime.split(":")[0];
    int hours = Integer.parseInt(hrs);

    RelativeLayout rl = (RelativeLayout) findViewById(R.id.loginLayout);
    // Hours 19–23 and 0–5 use the evening image, 6–11 the morning image and 12–18 the afternoon
    // image; the three ranges do not overlap, so one background is set.
    if ((hours >= 19 && hours <= 24) || (hours >= 0 && hours < 6)) {
      rl.setBackground(ContextCompat.getDrawable(this, R.drawable.background_evening));
    }
    if (hours >= 6 && hours < 12) {
      rl.setBackground(ContextCompat.getDrawable(this, R.drawable.background_morning));
    }
    if (hours >= 12 && hours < 19) {
      rl.setBackground(ContextCompat.getDrawable(this, R.drawable.background_afternoon));
    }
  }

  /**
   * Asks the tenant server to send an SMS code for the given identifier; this needs tenantApi to
   * have been rebuilt by attemptLogin.
   */
  private void sms_auth(String email) {
    MainApplication.tenantApi.sms_auths(email).enqueue(new Callback<OtpModel>() {
      @Override
      public void onResponse(Call<OtpModel> call, Response<OtpModel> response) {
        // Only a 200 response counts as success; the spinner stays up because the app moves on to
        // code entry.
        if (response.code() == 200) {
          final Intent intent = new Intent(LoginActivity.this, OtpVerificationActivity.class);
          // The OTP token from the body is the only data passed to the verification screen.
          intent.putExtra("otp_token", response.body().getOtpToken());
          startActivity(intent);
        } else if (response.code() == 415) {
          showProgress(true);
          Toast toast = Toast.makeText(LoginActivity.this, R.string.msg_unsupported_version, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Failed");
        } else if (response.code() == 403) {
          showProgress(true);
          Toast toast = Toast.makeText(LoginActivity.this, R.string.msg_phone_number, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          AnalyticsExtensionsKt.logSessionEvent(LoginActivity.this, "Authentication", "Sign In: Failed");
        } else {
          showProgress(true);
          Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
        }

      }

      @Override
      public void onFailure(Call<OtpModel> call, Throwable t) {
        showProgress(true);
        Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
      }
    });
  }
}
