/*
 * Exercises push-token refresh, incoming message and call pushes, the permission-request receiver
 * and the sober-day milestone alarm. Services and receivers are started directly through
 * Robolectric. Results are checked in the backend field, shared prefs, shadow notifications and
 * scheduled alarms. Backend effects are awaited with waitFor, while notification and alarm checks
 * idle the main looper instead. Both day helpers format times as yyyy-MM-dd in the default time
 * zone, so alarm times compare by calendar day and ignore the time of day.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.receivers.RequestPermissionReceiver;
import com.solvitra.truemobilehealth.receivers.SoberDayNotificationPublisher;
import com.solvitra.truemobilehealth.services.HeadsUpNotificationActionReceiver;
import com.solvitra.truemobilehealth.services.MyFirebaseInstanceIDService;
import com.solvitra.truemobilehealth.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PushAndReceiversTest extends AppTestBase {

    @Test
    public void refreshedTokenIsStoredAndPostedWhenSignedIn() {
        storeSession();
        // The token is set before the refresh service starts so that the service picks up this
        // value. It must then appear both in the device prefs and among the backend's devices for
        // user 7.
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create()
                .withIntent(new Intent(FirebaseInstanceIdService.ACTION)).startCommand(0, 1);
        waitFor(() -> backend.devices.containsKey(7));

        assertEquals("push-token-1", context().getSharedPreferences("device", 0).getString("firebase_token", ""));
        assertTrue(backend.devices.get(7).contains("push-token-1"));
    }

    @Test
    public void newMessagePushBringsTheMessageIn() {
        storeSession();
        // The current user is set and a coach text is queued on the backend before the push. A
        // push of type message must then bring that text into the local database.
        AppHelper.setCurrentUser(new User(7, "Alex", "Rivera", "", "", "", "", "", "", 90, 15, 60, 40, 30));
        backend.coachSays("text", "Pushed hello");
        Intent push = new Intent(FirebaseMessagingService.ACTION).putExtra("type", "message");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().withIntent(push).startCommand(0, 1);

        waitFor(() -> DatabaseHandler.getInstance(context()).getMessages().stream().anyMatch(m -> "Pushed hello".equals(m.getBody())));
    }

    @Test
    public void callPushShowsItsCallerAndAnswerTakesThatCall() {
        storeSession();
        // RECORD_AUDIO is granted once before the loop. Each push gets its own call sid built from
        // the caller name's hashCode, so the two passes carry different calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Running the whole flow for two callers checks that the notification and the call screen
        // take the name from each push rather than keeping the first one.
        for (String caller : new String[]{"Jordan Lee", "Sam Rivera"}) {
            Intent push = new Intent(FirebaseMessagingService.ACTION).putExtra("type", "call")
                    .putExtra("twi_call_sid", "CA-" + caller.hashCode()).putExtra("twi_from", caller);
            Robolectric.buildService(MyFirebaseMessagingService.class).create().withIntent(push).startCommand(0, 1);
            Notification shown = shadowOf(notifications).getNotification(MyFirebaseMessagingService.CALL_NOTIFICATION);
            assertEquals(caller, shadowOf(shown).getContentText().toString());

            // The first notification action is taken as the answer. Its saved intent is fed
            // straight to the receiver, which starts an activity. Building CallActivity from that
            // started intent and idling must show the caller, reach the connected status and clear
            // the call notification.
            new HeadsUpNotificationActionReceiver().onReceive(context(), shadowOf(shown.actions[0].actionIntent).getSavedIntent());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(caller, ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
            assertEquals(string(R.string.call_connected), ((TextView) screen.findViewById(R.id.call_status)).getText().toString());
            assertNull(shadowOf(notifications).getNotification(MyFirebaseMessagingService.CALL_NOTIFICATION));

            screen.findViewById(R.id.btn_hang_up).performClick();
            assertTrue(screen.isFinishing());
        }
        // Neither answered call may make the backend receive an access-token request.
        assertFalse(backend.requests.contains("POST /api/v2/twilio_access_tokens"));
    }

    @Test
    public void permissionBroadcastAsksTheCurrentActivity() {
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The receiver asks the activity on screen, and the request carries CAMERA first and
        // RECORD_AUDIO second.
        new RequestPermissionReceiver().onReceive(context(), new Intent().putExtra("permission", Manifest.permission.CAMERA));

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[1]);
    }

    @Test
    public void soberMilestoneIsScheduledFiresOnceAndOpensTheApp() throws Exception {
        storeSession();
        // A sober date 30 days back makes today a milestone, so the alarm set when MainActivity
        // starts must fall on today.
        ExtensionsKt.getSharedPrefs(context()).edit().putString("sober_date", day(-30)).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = soberAlarm();
        assertEquals(day(0), day(alarm.getTriggerAtMs()));

        // Firing the alarm's PendingIntent runs the publisher. After idling, notification 101 must
        // carry the greeting and open MainActivity.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(101);
        assertEquals("Congrats Alex!", shadowOf(shown).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Starting MainActivity again after the milestone went out reschedules the alarm 30 days
        // ahead, so the sent milestone is not repeated.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(day(30), day(soberAlarm().getTriggerAtMs()));
    }

    @Test
    public void milestonesFallEveryThirtyDaysAfterTheLastSent() throws Exception {
        // With today fixed, each case traces the rule. A sober date exactly 30 days back gives
        // today. The same date with today recorded as last sent moves 30 days later. A sober date
        // 31 days back has passed day 30, so it lands on day 60, which is 29 days from today. A
        // sober date 8 days ahead gives its own day 30. An empty sober date gives null.
        Date today = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-12");
        assertEquals("2026-12-12", day(AppHelper.nextMilestone("2026-11-12T00:00:00.000", "", today).getTime()));
        assertEquals("2027-01-11", day(AppHelper.nextMilestone("2026-11-12", "2026-12-12 09:00:00", today).getTime()));
        assertEquals("2027-01-10", day(AppHelper.nextMilestone("2026-11-11", "", today).getTime()));
        assertEquals("2027-01-19", day(AppHelper.nextMilestone("2026-12-20", "", today).getTime()));
        assertNull(AppHelper.nextMilestone("", "", today));
    }

    /**
     * Keeps only alarms whose saved intent targets SoberDayNotificationPublisher. reduce returns
     * the last match, so after a reschedule the newest alarm wins; get throws if none was
     * scheduled.
     */
    private static ScheduledAlarm soberAlarm() {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> SoberDayNotificationPublisher.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).reduce((a, b) -> b).get();
    }

    /**
     * Shifts the current local date by whole days; Calendar.add rolls months and years over as
     * needed.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return day(day.getTimeInMillis());
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }
}
