/*
 * Opens the Support tab of a synced MainActivity and checks the contact list, each row's call,
 * text and mail buttons, the sober-day counter and SupportContact.isCoach. Rows are built straight
 * from the list adapter, so checks do not depend on which rows are laid out. A phone button raises
 * an alert dialog, and answer clicks its positive or negative button. Started activities are read
 * from the application shadow in start order, and each nextStarted call consumes one of them.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.activities.VideoCallActivity;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.support.SupportContact;
import com.twilio.video.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SupportTabTest extends AppTestBase {
    /**
     * Bottom-bar position of the Support tab. smsAndMailGoToTheRightPlace selects it again after
     * texting the coach moves to the inbox.
     */
    private static final int SUPPORT_TAB = 5;

    /** From the launcher with a stored session, the PIN passed, synced once, the Support tab open. */
    private static MainActivity openSupport() {
        MainActivity main = startSyncedFromLauncher();
        main.bottomBar.selectTabAtPosition(SUPPORT_TAB);
        shadowOf(Looper.getMainLooper()).idle();
        nextStarted(); // the tab's request for CALL_PHONE
        return main;
    }

    /**
     * Asks the adapter for a new view with no convertView on every call, so the view reflects
     * current data and its click listeners, but it is not the row shown on screen.
     */
    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.supportListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks a button on the most recent AlertDialog, then idles the main looper so the work the
     * click posts can run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void supportListsTheNetworkInOrderWithDaysAndTheButtonsEachHas() {
        MainActivity main = openSupport();

        assertEquals("Jordan Lee", ((TextView) row(main, 0).findViewById(R.id.sponsorName)).getText().toString());
        assertEquals("Coach", ((TextView) row(main, 0).findViewById(R.id.sponsorTitle)).getText().toString());
        assertEquals("Sam Rivera", ((TextView) row(main, 1).findViewById(R.id.sponsorName)).getText().toString());
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.mailBtn).getVisibility());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.mailBtn).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.smsBtn).getVisibility());
        // The counter must equal AppHelper.getSoberDate for the current time and end in the
        // days-sober wording.
        assertEquals(AppHelper.getSoberDate(new Date(), context()), ((TextView) main.findViewById(R.id.soberDaysView)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.soberDaysView)).getText().toString().endsWith("days sober"));
    }

    @Test
    public void coachPhoneRequestsAVideoConference() {
        MainActivity main = openSupport();
        // Row 0 is the coach. Confirming the call schedules one call on the backend and opens a
        // calls page under the backend URL in the browser package, not an in-app call.
        row(main, 0).findViewById(R.id.phoneBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.scheduledCalls.size() == 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent host = nextStarted();
        assertEquals("com.android.chrome", host.getPackage());
        assertTrue(host.getDataString().startsWith(backend.url() + "calls/"));
    }

    @Test
    public void otherContactsAreCalledByAudioOrVideo() {
        MainActivity main = openSupport();
        // Without RECORD_AUDIO, the positive choice only requests that permission. Once it is
        // granted, the same choice starts CallActivity with the contact's id 22 and name, and the
        // negative choice starts VideoCallActivity.
        row(main, 1).findViewById(R.id.phoneBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        row(main, 1).findViewById(R.id.phoneBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent audio = nextStarted();
        assertEquals(CallActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(22, audio.getIntExtra("coachId", 0));
        assertEquals("Sam Rivera", audio.getStringExtra("caller_name"));

        row(main, 1).findViewById(R.id.phoneBtn).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent video = nextStarted();
        assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, video).setup().get();
        // The video room connects asynchronously. Its name must match the first room the backend
        // created, and hanging up must disconnect the room and finish the screen.
        waitFor(() -> screen.getRoom() != null && screen.getRoom().getState() == Room.State.CONNECTED);
        assertEquals(backend.videoRooms.get(0), screen.getRoom().getName());
        screen.findViewById(R.id.btn_video_hang_up).performClick();
        assertEquals(Room.State.DISCONNECTED, screen.getRoom().getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smsAndMailGoToTheRightPlace() {
        MainActivity main = openSupport();
        // Texting the coach opens an in-app conversation and switches to the inbox tab, so the
        // Support tab must be reselected before the next row is used.
        row(main, 0).findViewById(R.id.smsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("conversation") instanceof ConversationFragment);
        assertEquals(Constants.TAB.INBOX_TAB, main.bottomBar.getCurrentTabPosition());

        main.bottomBar.selectTabAtPosition(SUPPORT_TAB);
        shadowOf(Looper.getMainLooper()).idle();
        row(main, 1).findViewById(R.id.smsBtn).performClick();
        // Texting any other contact starts an intent that carries the real sms: intent in
        // EXTRA_INTENT.
        Intent sms = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:+1 555-0177", sms.getDataString());

        // Mailing the coach is wrapped the same way, with the address as the first EXTRA_EMAIL
        // entry.
        row(main, 0).findViewById(R.id.mailBtn).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jordan.lee@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aNewSoberDateRefreshesTheDays() {
        MainActivity main = openSupport();
        String before = ((TextView) main.findViewById(R.id.soberDaysView)).getText().toString();
        // Yesterday is now minus one day in milliseconds. Both the prefs and the current user get
        // the new date before the broadcast, so the counter must read the singular 1 day sober.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        ExtensionsKt.getSharedPrefs(context()).edit().putString("sober_date", yesterday + "T00:00:00.000").commit();
        AppHelper.getCurrentUser().setSober_date(yesterday + "T00:00:00.000");
        // This broadcast makes the tab redraw the counter.
        context().sendBroadcast(new Intent("com.solvitra.solvitra.newSoberDate"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(before.equals(((TextView) main.findViewById(R.id.soberDaysView)).getText().toString()));
        assertEquals("1 day sober", ((TextView) main.findViewById(R.id.soberDaysView)).getText().toString());
    }

    @Test
    public void coachIsTheCoachCategoryOrTheTenantsTermForIt() {
        // A contact whose category is coach counts as a coach. Mentor does not count until
        // coach_term is set to mentor, which shows the term also matches when only the capital
        // letter differs.
        SupportContact mentor = new SupportContact(5, "A", "B", null, null, "Mentor", 1, null);
        assertTrue(new SupportContact(4, "A", "B", null, null, "coach", 1, null).isCoach(context()));
        assertFalse(mentor.isCoach(context()));
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("coach_term", "mentor").commit();
        assertTrue(mentor.isCoach(context()));
    }
}
