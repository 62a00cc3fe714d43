/*
 * Walks through phone-number sign-in. loginWith submits a tenant and a phone number on
 * LoginActivity. The OTP screen is built from the intent that login starts, and the sent code is
 * read back from the backend's smsCodes map under that intent's otp_token extra. The cases cover a
 * successful sign-in, a missing program end, an empty phone, an unknown tenant or phone, and
 * wrong, expired and already used codes. ShadowToast.reset runs between steps so that each waitFor
 * only sees the toast from its own step.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    @Test
    public void phoneAndSmsCodeSignInToMain() {
        LoginActivity login = loginWith("tmh", "(555) 0100");
        Intent otpIntent = waitForStarted(login);
        assertEquals(OtpVerificationActivity.class.getName(), otpIntent.getComponent().getClassName());
        // The backend files the sent code under the same token login passes as otp_token, which
        // lets the test enter the right code.
        String code = backend.smsCodes.get(otpIntent.getStringExtra("otp_token")).code;

        OtpVerificationActivity otp = otpScreen(otpIntent, code);
        Intent main = waitForStarted(otp);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful sign-in starts MainActivity with fetchLocations set. The saved auth token
        // maps to user 7 on the backend, program_end is copied into prefs, and the device is
        // registered.
        assertTrue(main.getBooleanExtra("fetchLocations", false));
        String token = ExtensionsKt.getSharedPrefs(context()).getString("auth_token", "");
        assertEquals(7, (int) backend.sessions.get(token).get("id").getAsInt());
        assertEquals("2027-01-30T00:00:00.000", ExtensionsKt.getSharedPrefs(context()).getString("program_end", ""));
        waitFor(() -> backend.devices.containsKey(7));
    }

    @Test
    public void signInWithoutAProgramEndStillOpensMain() {
        // The same sign-in runs inside withClientFieldNull for program_end, and it must still
        // reach MainActivity.
        withClientFieldNull("program_end", () -> {
            Intent otpIntent = waitForStarted(loginWith("tmh", "5550100"));
            Intent main = waitForStarted(otpScreen(otpIntent, backend.smsCodes.get(otpIntent.getStringExtra("otp_token")).code));
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        });
    }

    @Test
    public void emptyPhoneIsRefusedBeforeAnyRequest() {
        // Recording the request count first proves the empty phone is refused on the device: the
        // field shows the required error and the count stays the same.
        int requests = backend.requests.size();
        LoginActivity login = loginWith("tmh", "");

        assertEquals(string(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(requests, backend.requests.size());
    }

    @Test
    public void unknownTenantAndUnknownPhoneAreReported() {
        loginWith("nowhere", "5550100");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toastShown(R.string.msg_invalid_tenant));

        ShadowToast.reset();
        LoginActivity login = loginWith("tmh", "5559999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toastShown(R.string.msg_phone_number));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void otpAnswersWrongExpiredAndUsedCodes() {
        LoginActivity login = loginWith("tmh", "5550100");
        Intent otpIntent = waitForStarted(login);
        // SentCode keeps only the token, so each step reads the live SmsCode entry. Changing
        // expiresAt or used on that entry changes what the backend answers for the next attempt.
        SentCode sms = new SentCode(otpIntent);

        otpScreen(otpIntent, sms.wrongCode());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toastShown(R.string.Invalid_code));

        ShadowToast.reset();
        // An expiresAt of 0 puts the expiry in the past, so even the correct code must be refused
        // as expired.
        sms.code().expiresAt = 0;
        otpScreen(otpIntent, sms.code().code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toastShown(R.string.Token_expired));

        ShadowToast.reset();
        // Long.MAX_VALUE removes the expiry, so the used flag is the only reason left for refusing
        // the code.
        sms.code().expiresAt = Long.MAX_VALUE;
        sms.code().used = true;
        OtpVerificationActivity otp = otpScreen(otpIntent, sms.code().code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toastShown(R.string.Invalid_otp));
        assertNull(shadowOf(otp).getNextStartedActivity());
        // None of the refused codes may start a screen or store an auth token.
        assertFalse(ExtensionsKt.getSharedPrefs(context()).contains("auth_token"));
    }

    /** The code the stand-in sent for the OTP screen's token. */
    private static class SentCode {
        /**
         * Value of the otp_token extra, used as the key into backend.smsCodes.
         */
        private final String token;

        SentCode(Intent otpIntent) {
            token = otpIntent.getStringExtra("otp_token");
        }

        /**
         * Reads the map entry for the token at call time; it is null if no code was sent under
         * that token.
         */
        standin.Backend.SmsCode code() {
            return backend.smsCodes.get(token);
        }

        /**
         * Always returns a six-digit code that differs from the sent one: 000000, or 111111 when
         * 000000 is the sent code.
         */
        String wrongCode() {
            return code().code.equals("000000") ? "111111" : "000000";
        }
    }
}
