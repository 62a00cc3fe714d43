/*
 * Drives the account flows through Robolectric screens against the backend the base class starts:
 * resetting a forgotten PIN, signing in by phone with a typed organization, requesting a password
 * reset, and signing out from the PIN unlock dialog. Each test builds the screens in the order the
 * app opens them. It takes each started Intent from the previous activity's shadow and builds the
 * next activity from it. The SMS code is read from the backend's record under the intent's
 * otp_token extra. Assertions then check shared preferences and the backend's sessions, resets and
 * codes.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    @Test
    public void resetPinVerifiesThePhoneAgainAndAsksForANewPin() {
        // A stored session plus a kept PIN make MainActivity open behind the unlock dialog rather
        // than sending the user to sign in.
        storeSession();
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "2468").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment unlock = PinGateTest.dialog(main, PinUnlockDialog.NAME);

        unlock.getView().findViewById(R.id.btn_reset_pin).performClick();
        // getNextStartedActivity consumes the intent, so any later read of main's shadow sees only
        // later starts.
        Intent verify = shadowOf(main).getNextStartedActivity();
        assertEquals(MobileVerificationLoginActivity.class.getName(), verify.getComponent().getClassName());

        MobileVerificationLoginActivity phone = Robolectric.buildActivity(MobileVerificationLoginActivity.class, verify).setup().get();
        ((EditText) phone.findViewById(R.id.email)).setText("555-0100");
        phone.findViewById(R.id.email_sign_in_button).performClick();
        // The verification reply arrives off the main thread. peek leaves the intent in place, so
        // the next line still gets it.
        waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
        Intent otpIntent = shadowOf(phone).getNextStartedActivity();
        assertEquals(OtpVerificationPinActivity.class.getName(), otpIntent.getComponent().getClassName());
        assertTrue(phone.isFinishing());

        OtpVerificationPinActivity otp = Robolectric.buildActivity(OtpVerificationPinActivity.class, otpIntent).setup().get();
        ((EditText) otp.findViewById(R.id.et_confirmCode)).setText(backend.smsCodes.get(otpIntent.getStringExtra("otp_token")).code);
        // The code typed above comes from the backend's smsCodes map, keyed by the otp_token the
        // phone screen put on the intent.
        otp.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
        Intent next = shadowOf(otp).getNextStartedActivity();

        // The old PIN must be cleared by the time the OTP screen starts its next activity. That is
        // why MainActivity, built from that intent, shows the PIN creation dialog and not the
        // unlock one.
        assertEquals("", ExtensionsKt.getSettingsPrefs(context()).getString("user_pin", ""));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(PinGateTest.dialog(again, PinCreationDialog.NAME));
    }

    @Test
    public void phoneVerificationUsesTheTypedOrganizationAndTakesNoSoberDate() {
        // The client's sober_date is JSON null on the backend for the whole flow, yet verification
        // must still reach MainActivity.
        withClientFieldNull("sober_date", () -> {
            MobileVerificationLoginActivity phone = Robolectric.buildActivity(MobileVerificationLoginActivity.class).setup().get();
            ((EditText) phone.findViewById(R.id.tenant_et)).setText("tmh");
            ((EditText) phone.findViewById(R.id.email)).setText("555-0100");
            phone.findViewById(R.id.email_sign_in_button).performClick();
            Intent otpIntent = waitForStarted(phone);
            // The typed organization is saved under TENENTNAME by the time the OTP screen is
            // started.
            assertEquals("tmh", ExtensionsKt.getSharedPrefs(context()).getString("TENENTNAME", ""));

            OtpVerificationPinActivity otp = Robolectric.buildActivity(OtpVerificationPinActivity.class, otpIntent).setup().get();
            ((EditText) otp.findViewById(R.id.et_confirmCode)).setText(backend.smsCodes.get(otpIntent.getStringExtra("otp_token")).code);
            otp.findViewById(R.id.btn_continue).performClick();
            assertEquals(MainActivity.class.getName(), waitForStarted(otp).getComponent().getClassName());
        });
    }

    @Test
    public void forgotPasswordNeedsAnEmailAndSendsTheReset() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tenant_et)).setText("tmh");
        EditText email = login.findViewById(R.id.email);
        // With the email empty, the click only sets the field error, and the test expects no reset
        // request.
        login.findViewById(R.id.forgot_password_text).performClick();
        assertEquals(string(R.string.error_invalid_email), email.getError().toString());

        type(email, "alex.rivera@example.org");
        login.findViewById(R.id.forgot_password_text).performClick();
        // The reset reply arrives off the main thread, so the test waits for its toast before
        // checking the backend's record of resets.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(toastShown(R.string.reset_password));
        assertTrue(backend.passwordResets.contains("alex.rivera@example.org"));
    }

    @Test
    public void logoutEndsTheSessionAndClearsLocalData() {
        String token = storeSession();
        // birthdaySent is expected to survive sign-out, as the assertion after logout checks.
        ExtensionsKt.getSharedPrefs(context()).edit().putString("birthdaySent", "2026").commit();
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "2468").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment unlock = PinGateTest.dialog(main, PinUnlockDialog.NAME);

        unlock.getView().findViewById(R.id.btn_pin_sign_out).performClick();
        // Sign out first asks for confirmation in an AlertDialog. Only its positive button goes on
        // to log out.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(string(R.string.msg_logout_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal of the stored token marks the local sign-out as done. Backend, toast and next
        // screen are checked only after that.
        waitFor(() -> !ExtensionsKt.getSharedPrefs(context()).contains("auth_token"));

        assertFalse(backend.sessions.containsKey(token));
        assertEquals("2026", ExtensionsKt.getSharedPrefs(context()).getString("birthdaySent", ""));
        assertTrue(toastShown(R.string.msg_logged_out));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
