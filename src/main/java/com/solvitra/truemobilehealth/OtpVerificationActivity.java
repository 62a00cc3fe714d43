/*
 * Takes a one-time code typed by the user and sends it, along with the token passed in the
 * launching intent, to the tenant API. The sign-in flow runs: validate, then otpvalidation, then
 * Call_OTP_Api, whose asynchronous callback branches on the HTTP status. On 201 the callback
 * normalises the user's date strings, stores the user in AppHelper and in the "preferences" file,
 * registers the push token, starts SyncService and opens MainActivity. Other statuses show a
 * centred toast and log a failed sign-in event. Call_Acceptance_Api repeats the same response
 * handling for the otp_accept request.
 */
package com.solvitra.truemobilehealth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitra.truemobilehealth.services.SyncService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtpVerificationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Code entry field; both submit paths read it trimmed, and validate puts its error message
     * here.
     */
    EditText et_confirmCode;
    Button btn_cancel, btn_continue;
    /**
     * Editor created once in onCreate from preferences. The success branches write every user
     * field through it and then commit.
     */
    private SharedPreferences.Editor prefEditor;
    private View progressView;
    private SharedPreferences preferences;
    /**
     * Copied from the intent extra "otp_token" in onCreate, and sent unchanged as the token
     * argument of each request. It is null if the launching intent did not carry that extra.
     */
    String otp_token;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    /**
     * The pattern has no zone designator, so the success branches set UTC on this shared instance
     * before parsing. A parse followed by a format then gives back the same wall-clock text:
     * "2020-03-05T10:15:30.000" round-trips unchanged. Because parse(String) ignores trailing
     * text, "2020-03-05T10:15:30.000Z" comes back as "2020-03-05T10:15:30.000".
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        et_confirmCode = (EditText) findViewById(R.id.et_confirmCode);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_continue = (Button) findViewById(R.id.btn_continue);

        progressView = findViewById(R.id.login_progress);

        // Private preferences file that holds the signed-in user's fields. The editor obtained
        // just below writes into it.
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        otp_token = getIntent().getStringExtra("otp_token");


        // Treats an editor action as a submit when its id equals R.id.login_form or IME_NULL;
        // IME_NULL is what an Enter key press reports. Returning true consumes the event even when
        // validation fails, so the keyboard action stops here.
        et_confirmCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login_form || id == EditorInfo.IME_NULL) {
                    if (validate()) otpvalidation(et_confirmCode.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });


        btn_continue.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

    }



    /**
     * Shows the progress view, which stays visible until one of the callback branches hides it.
     * Both values of the "Invitation" flag lead to the same request with type "sms".
     */
    public void otpvalidation(String otp) {
        progressView.setVisibility(View.VISIBLE);

        if (preferences.getBoolean("Invitation", false)) {
            Call_OTP_Api("sms", otp_token, otp);
        } else {
            Call_OTP_Api("sms", otp_token, otp);
        }



    }

    /**
     * Enqueues the request asynchronously. Retrofit on Android delivers onResponse and onFailure
     * on the main thread, so the callbacks can touch views and start activities directly.
     * onResponse runs for every HTTP status, so the status chain below decides between success and
     * the error messages.
     */
    private void Call_OTP_Api(String type, String token, String otp_code) {


        Call<User> authenticateCall = MainApplication.tenantApi.otp_sessions(type, token, otp_code);

        authenticateCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Only 201 counts as success. Any other 2xx status falls through to the final else
                // branch and is treated as a failed sign-in.
                if (response.code() == 201) {
                    progressView.setVisibility(View.GONE);

                    // Set on every success because serverFormat is a shared field. Without UTC,
                    // parse and format would use the device zone.
                    serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


                    User user = response.body();
                    // Each date is parsed and re-formatted into the same pattern.
                    // SimpleDateFormat.parse throws NullPointerException for a null string, so a
                    // missing program_start, program_end or sober_date lands in the catch below.
                    try {

                        String program_start = serverFormat.format(serverFormat.parse(response.body().getProgram_start()));
                        String program_end = serverFormat.format(serverFormat.parse(response.body().getProgram_end()));
                        String sober_date = serverFormat.format(serverFormat.parse(response.body().getSober_date()));

                        // Fallback used when the server sends no birthdate; a birthdate that is
                        // present is normalised like the other dates.
                        String birthdate = "01/12/1970";
                        if(response.body().getBirthdate() != null) {
                            birthdate = serverFormat.format(serverFormat.parse(response.body().getBirthdate()));
                        }

                        user.setProgram_start(program_start);
                        user.setProgram_end(program_end);
                        user.setBirthdate(birthdate);
                        user.setSober_date(sober_date);

                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }


                    // The user is published in memory first, then the same fields are copied into
                    // the "preferences" file below.
                    AppHelper.setCurrentUser(user);

                    // The keys written here are what the rest of the app reads from the
                    // "preferences" file. commit() writes synchronously, so the values are on disk
                    // before MainActivity is started below.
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




                    // MainActivity receives fetchLocations=true on this sign-in path.
                    Intent i = new Intent(OtpVerificationActivity.this, MainActivity.class);
                    i.putExtra("fetchLocations", true);

                    // Reads the push token saved in the separate "device" preferences file under
                    // "firebase_token".
                    SharedPreferences deviceSettings = getSharedPreferences("device", Context.MODE_PRIVATE);
                    final String refreshedToken = deviceSettings.getString("firebase_token", "");

                    // Registers the token with the new auth token as a fire-and-forget call, and
                    // sign-in continues without waiting for it. onResponse runs for any HTTP
                    // status, so the "Stored" log line does not by itself mean a 2xx status.
                    Call<Void> postDeviceCall = MainApplication.tenantApi.postDevice(user.getAuth_token(), refreshedToken, "android");

                    postDeviceCall.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            Log.d("postDevice", "Stored token on server");
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            Log.d("postDevice", "Failed to store token on server");
                        }
                    });

                    // The sync service starts immediately after sign-in, alongside the device
                    // registration call still in flight.
                    SyncService.Companion.start(OtpVerificationActivity.this);

                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Successful");
                    // This activity is not finished here, unlike the cancel path in onClick.
                    startActivity(i);

                }else if (response.code() == 415) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");
                } else if (response.code() == 422) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_invalid_invitation_token, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");
                } else if (response.code() == 403 || response.code() == 412) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Invalid_code, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                } else if (response.code() == 411) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Token_expired, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                }  else if (response.code() == 410) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Invalid_otp, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                } else {
                    progressView.setVisibility(View.GONE);

                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");

                    String message = (response.message() == null || response.message().isEmpty()) ? getString(R.string.invalid_login_message) : response.message();
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // The status is logged because the generic toast may not reveal it.
                    Log.d("Status Code", response.code() + "");

                    try {
                        // errorBody() can be read only once; reading it here for the log uses it
                        // up. A 2xx status other than 201 has none.
                        if (response.errorBody() != null) Log.d("ERROR", response.errorBody().string() + "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Runs when no HTTP response was obtained, for example on a network error or a body
            // conversion failure. This path shows login_failed and logs no analytics event.
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends otp_accept with only a type and a token, and no typed code. Its callback repeats
     * Call_OTP_Api's handling: the same success steps, preference keys, status-to-message mapping
     * and failure toast.
     */
    private void Call_Acceptance_Api(String type, String token) {


        Call<User> authenticateCall = MainApplication.tenantApi.otp_accept(type, token);

        authenticateCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.code() == 201) {
                    progressView.setVisibility(View.GONE);

                    // Same UTC normalisation on the shared serverFormat as in Call_OTP_Api. A null
                    // required date skips all four setters here too.
                    serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


                    User user = response.body();
                    try {

                        String program_start = serverFormat.format(serverFormat.parse(response.body().getProgram_start()));
                        String program_end = serverFormat.format(serverFormat.parse(response.body().getProgram_end()));
                        String sober_date = serverFormat.format(serverFormat.parse(response.body().getSober_date()) );
                        String birthdate = "01/12/1970";

                        if(response.body().getBirthdate() != null) {
                            birthdate = serverFormat.format(serverFormat.parse(response.body().getBirthdate()));
                        }

                        user.setProgram_start(program_start);
                        user.setProgram_end(program_end);
                        user.setBirthdate(birthdate);
                        user.setSober_date(sober_date);

                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }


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
                    // Synchronous commit, so MainActivity can read these values as soon as it
                    // starts.
                    prefEditor.commit();




                    Intent i = new Intent(OtpVerificationActivity.this, MainActivity.class);
                    i.putExtra("fetchLocations", true);

                    SharedPreferences deviceSettings = getSharedPreferences("device", Context.MODE_PRIVATE);
                    final String refreshedToken = deviceSettings.getString("firebase_token", "");

                    Call<Void> postDeviceCall = MainApplication.tenantApi.postDevice(user.getAuth_token(), refreshedToken, "android");

                    postDeviceCall.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            Log.d("postDevice", "Stored token on server");
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            Log.d("postDevice", "Failed to store token on server");
                        }
                    });

                    // Same order as the OTP path: device registration is enqueued, then sync
                    // starts, then analytics is logged and MainActivity opens.
                    SyncService.Companion.start(OtpVerificationActivity.this);

                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Successful");
                    startActivity(i);

                } else if (response.code() == 415) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");
                } else if (response.code() == 422) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_invalid_invitation_token, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");
                } else if (response.code() == 403 || response.code() == 412) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Invalid_code, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                } else if (response.code() == 411) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Token_expired, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                }  else if (response.code() == 410) {
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.Invalid_otp, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(getApplicationContext(), "Authentication", "Sign In: Failed");
                } else {
                    progressView.setVisibility(View.GONE);

                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationActivity.this, "Authentication", "Sign In: Failed");

                    String message = (response.message() == null || response.message().isEmpty()) ? getString(R.string.invalid_login_message) : response.message();
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Log.d("Status Code", response.code() + "");

                    try {
                        if (response.errorBody() != null) Log.d("ERROR", response.errorBody().string() + "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // No analytics event is logged here, matching the OTP path's onFailure.
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares view references against the two buttons. The two checks are independent ifs, and a
     * click matches at most one of them.
     */
    @Override
    public void onClick(View view) {
        if (view == btn_continue) {
            if (validate()) {
                // Same submit path as the keyboard action: the trimmed text goes to otpvalidation
                // only when validate passes.
                otpvalidation(et_confirmCode.getText().toString().trim());
            }

        }
        if (view == btn_cancel) {
            // With back disabled, cancel is the way off this screen. It opens LoginActivity and
            // finishes this activity, so the activity does not stay on the back stack.
            Intent i = new Intent(OtpVerificationActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * super is not called, so the system back press does nothing while this screen is showing.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }


    /**
     * Rejects only input that is empty after trimming; for example "  " sets the field error and
     * returns false. Length and characters are not checked, so any non-blank text is sent to the
     * server as the code.
     */
    private boolean validate() {
        boolean valid = true;
        if (et_confirmCode.getText().toString().trim().isEmpty()) {
            et_confirmCode.setError("Please enter the OTP");
            valid = false;
        }
        return valid;
    }
}
