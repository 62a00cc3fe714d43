/*
 * Drives MainActivity's PIN dialogs under Robolectric by clicking keypad keys and reading both the
 * instruction text and the user_pin settings pref. Each test calls storeSession first and then
 * builds MainActivity. The dialog helper idles the main looper before it looks up a fragment by
 * tag, so a dialog that has already dismissed itself comes back as null. The call-screen case sets
 * the static AppHelper.skipPinForTwilio flag and resets it in finally, because static state
 * outlives a single test.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class PinGateTest extends AppTestBase {

    /**
     * Finds each key by subtracting '0' from the character, so only the digits 0 to 9 work; any
     * other character indexes outside the array and throws. The half-second idle lets delayed work
     * posted after the last key run before the caller checks the dialog.
     */
    static void typePin(View dialog, String pin) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        for (char digit : pin.toCharArray()) {
            dialog.findViewById(keys[digit - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static DialogFragment dialog(MainActivity main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    static String instruction(DialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.tv_pin_instruction)).getText().toString();
    }

    @Test
    public void firstOpenCreatesPinTwiceAndAMismatchStartsOver() {
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment creation = dialog(main, PinCreationDialog.NAME);
        assertNotNull(creation);

        // The first entry only moves the dialog to its confirm prompt; nothing is saved at this
        // point.
        typePin(creation.getView(), "1234");
        assertEquals(string(R.string.msg_confirm_pin), instruction(creation));
        typePin(creation.getView(), "1235");
        assertEquals(string(R.string.msg_pins_dont_match), instruction(creation));
        // A mismatched confirmation leaves user_pin unset and swaps the prompt for the mismatch
        // message.
        assertEquals("", ExtensionsKt.getSettingsPrefs(context()).getString("user_pin", ""));

        // After the mismatch, one more entry of the first PIN is enough to save it and close the
        // dialog, as the two assertions below require.
        typePin(creation.getView(), "1234");
        assertEquals("1234", ExtensionsKt.getSettingsPrefs(context()).getString("user_pin", ""));
        assertNull(dialog(main, PinCreationDialog.NAME));
    }

    @Test
    public void storedPinIsAskedOnOpenAndAfterTheBackground() {
        storeSession();
        // Saving user_pin before the activity starts makes it show the unlock dialog instead of
        // the creation dialog.
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "2468").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DialogFragment unlock = dialog(main, PinUnlockDialog.NAME);

        // A wrong PIN only changes the instruction text; the dialog stays up for another try.
        typePin(unlock.getView(), "1111");
        assertEquals(string(R.string.msg_incorrect_pin), instruction(unlock));
        assertNotNull(dialog(main, PinUnlockDialog.NAME));

        typePin(unlock.getView(), "2468");
        assertNull(dialog(main, PinUnlockDialog.NAME));

        // Pausing and stopping the only activity marks the app backgrounded. Restarting the same
        // instance then brings the unlock dialog back.
        controller.pause().stop();
        assertTrue(MainApplication.isBackgrounded());
        controller.restart().resume();
        assertNotNull(dialog(main, PinUnlockDialog.NAME));
    }

    @Test
    public void noPinIsAskedWhileACallScreenHoldsTheApp() {
        storeSession();
        AppHelper.skipPinForTwilio = true;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNull(dialog(main, PinUnlockDialog.NAME));
            assertNull(dialog(main, PinCreationDialog.NAME));
        } finally {
            AppHelper.skipPinForTwilio = false;
        }
    }
}
