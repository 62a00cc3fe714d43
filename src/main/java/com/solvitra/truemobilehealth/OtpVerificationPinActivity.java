/*
 * Checks a one-time code typed by the user against the server and, on success, stores the returned
 * user profile and opens the main screen. onCreate wires the code field, the continue button and
 * the cancel link. Both the keyboard action and the button run validate and then otpvalidation
 * with the trimmed text. otpvalidation sends the code with the otp_token extra from the launching
 * intent, shows the progress view while waiting, and maps the reply status either to the sign-in
 * path or to a centred toast. The sign-in path normalises the dates, caches the user through
 * AppHelper, writes the profile to the "preferences" file, registers the device token, starts
 * SyncService and opens MainActivity.
 */
package com.solvitra.truemobilehealth;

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

/**
 * Implements View.OnClickListener itself so the continue button can use this activity as its
 * listener; the cancel link uses its own anonymous listener instead.
 */
public class OtpVerificationPinActivity extends AppCompatActivity implements View.OnClickListener

{

    TextView tv_cancel;
    EditText et_confirmCode;
    Button btn_continue;
    /**
     * Session token read from the launching intent's "otp_token" extra in onCreate; it is null
     * when the extra is missing, and it is sent with every code attempt.
     */
    String otp_token;
    private View progressView;
    /**
     * Backed by the private "preferences" file; prefEditor is created once in onCreate and reused
     * to write the signed-in profile.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification_pin);


        et_confirmCode = (EditText)findViewById(R.id.et_confirmCode);

        tv_cancel = (TextView)findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancel goes back to the mobile verification screen and finishes this one, since
                // the back button is disabled below.
                Intent i = new Intent(OtpVerificationPinActivity.this,MobileVerificationLoginActivity.class);
                startActivity(i);
                finish();

            }
        });


        btn_continue=(Button)findViewById(R.id.btn_continue);

        progressView = findViewById(R.id.login_progress);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefEditor = preferences.edit();

        otp_token = getIntent().getStringExtra("otp_token");

        et_confirmCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                // Submits on the IME action or a hardware Enter (IME_NULL), validated and
                // trimmed as the button does.
                if (id == R.id.login_form || id == EditorInfo.IME_NULL) {
                    if (validate()) otpvalidation(et_confirmCode.getText().toString().trim());

                    return true;
                }
                return false;
            }
        });

        btn_continue.setOnClickListener(this);

    }

    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    /**
     * The pattern has no zone field, so the zone set on the formatter decides how text maps to
     * instants; otpvalidation sets it to UTC before its first parse, and parsing and formatting
     * with the same zone keeps the clock time unchanged.
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");



    //When back button is pressed nothing will be happen
    @Override
    public void onBackPressed() {
        // Nothing Here
    }


    public void otpvalidation(String otp)

    {

        progressView.setVisibility(View.VISIBLE);
        // Sends the channel "sms", the session token and the typed code. enqueue runs the request
        // off the main thread, and Retrofit on Android delivers the callbacks on the main thread,
        // so they may touch views.
        Call<User> login_call = MainApplication.tenantApi.otp_sessions("sms",otp_token,otp);
        login_call.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                // Only 201 counts as a successful sign-in; any other 2xx status falls through to
                // the final else branch.
                if (response.code() == 201) {

                    SharedPreferences sharedPreferences = OtpVerificationPinActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
                    // Putting null removes the key, so the stored PIN in the "settings" file is
                    // cleared and the read below returns the "" default.
                    sharedPreferences.edit().putString("user_pin", null).apply();
                    String pin = sharedPreferences.getString("user_pin", "");

                    progressView.setVisibility(View.GONE);

                    serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    User user = response.body();
                    try {
                        // Parsing then formatting normalises each date to exactly three
                        // millisecond digits, e.g. "2020-01-05T08:00:00.5" becomes
                        // "2020-01-05T08:00:00.005". A null program_start, program_end or
                        // sober_date throws NullPointerException, which this catch handles too.
                        String program_start = serverFormat.format(serverFormat.parse(response.body().getProgram_start()));
                        String program_end = serverFormat.format(serverFormat.parse(response.body().getProgram_end()));
                        String sober_date = serverFormat.format(serverFormat.parse(response.body().getSober_date()));
                        // When the reply has no birthdate, this fixed string is stored as it is,
                        // in a slash-separated layout rather than the server pattern.
                        String birthdate = "01/12/1970";
                        if(response.body().getBirthdate()!=null) {
                            birthdate = serverFormat.format(serverFormat.parse(response.body().getBirthdate()));
                        }
                        // The setters run only after all the parses succeed, so any exception
                        // leaves all four dates exactly as the server sent them.
                        user.setProgram_start(program_start);
                        user.setProgram_end(program_end);
                        user.setBirthdate(birthdate);
                        user.setSober_date(sober_date);
                    } catch(ParseException | NullPointerException e) {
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
                    // commit writes synchronously, so the profile is persisted before the device
                    // call and the MainActivity launch that follow.
                    prefEditor.commit();

                    Intent intent = new Intent(OtpVerificationPinActivity.this, MainActivity.class);

                    intent.putExtra("fetchLocations", true);

                    SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
                    // The push token is read from the separate "device" file; when none has been
                    // stored, an empty string is posted.
                    final String refreshedToken = prefs.getString("firebase_token", "");

                    Call<Void> device= MainApplication.tenantApi.postDevice(user.getAuth_token(),refreshedToken, "android");

                    // The registration result is only logged; sign-in continues without waiting
                    // for it or reacting to a failure.
                    device.enqueue(new Callback<Void>() {

                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            Log.d("postDevice", "Stored token on server: " + refreshedToken);
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {

                            Log.d("postDevice", "Failed to store token on server: " + refreshedToken);
                        }
                    });
                    // Run sync loop with service
                    SyncService.Companion.start(OtpVerificationPinActivity.this);

                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationPinActivity.this, "Authentication", "Sign In: Successful");

                    startActivity(intent);
                }
                else if(response.code() == 415){//Unsupported Version
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(),R.string.msg_unsupported_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationPinActivity.this, "Authentication", "Sign In: Failed");
                }

                else if(response.code() == 403 || response.code() == 410 || response.code() == 412){//Invalid code
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(),R.string.Invalid_code, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationPinActivity.this, "Authentication", "Sign In: Failed");
                }else if(response.code() == 411){//token expired
                    progressView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(),R.string.Token_expired, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationPinActivity.this, "Authentication", "Sign In: Failed");

                }
                else {
                    // Error

                    progressView.setVisibility(View.GONE);
                    AnalyticsExtensionsKt.logSessionEvent(OtpVerificationPinActivity.this, "Authentication", "Sign In: Failed");
                    // Prefers the HTTP status message and falls back to the invalid-login string
                    // when it is null or empty, as with HTTP/2 replies that carry no reason
                    // phrase.
                    String error_message = response.message() != null && !response.message().isEmpty() ? response.message() : getString(R.string.invalid_login_message);

                    Toast toast = Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Log.d("Status Code", ""+response.code());
                    try {
                        // errorBody() is not null for a non-2xx reply. A 2xx status other than 201
                        // also ends up here, with a null errorBody that is not read.
                        if (response.errorBody() != null) Log.d("ERROR", ""+response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {

                // Reached on network or conversion errors rather than HTTP status codes; unlike
                // the status branches, it logs no analytics event.
                progressView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });


    }


    @Override
    public void onClick(View w) {

        // Only the continue button is registered with this listener, so this identity check passes
        // for it alone.
        if (w == btn_continue) {
            // The typed text is validated, then trimmed before it is sent.
            if(!validate()) {

                return;
            }
            otpvalidation(et_confirmCode.getText().toString().trim());
        }
    }

    /**
     * Returns true only when the trimmed code is non-empty; otherwise it marks the field with an
     * error message and returns false. Length and digits are not checked, so any non-blank text is
     * sent.
     */
    private boolean validate() {
        boolean cancel1 = false;

        //Empty otp
        String Code = et_confirmCode.getText().toString().trim();
        if(Code.isEmpty()) {
            et_confirmCode.setError("Please enter the OTP");
            cancel1 = true;
        }
        return !cancel1;
    }
}
