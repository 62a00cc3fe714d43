package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.receivers.RequestPermissionReceiver;
import com.solvitra.truemobilehealth.services.HeadsUpNotificationActionReceiver;
import com.solvitra.truemobilehealth.services.MyFirebaseInstanceIDService;
import com.solvitra.truemobilehealth.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushAndReceiversTest extends AppTestBase {

    @Test
    public void refreshedTokenIsStoredAndPostedWhenSignedIn() {
        storeSession();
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
        AppHelper.setCurrentUser(new User(7, "Alex", "Rivera", "", "", "", "", "", "", 90, 15, 60, 40, 30));
        backend.coachSays("text", "Pushed hello");
        Intent push = new Intent(FirebaseMessagingService.ACTION).putExtra("type", "message");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().withIntent(push).startCommand(0, 1);

        waitFor(() -> DatabaseHandler.getInstance(context()).getMessages().stream().anyMatch(m -> "Pushed hello".equals(m.getBody())));
    }

    @Test
    public void callPushShowsAHeadsUpWhoseAnswerOpensTheCallScreen() throws Exception {
        Intent push = new Intent(FirebaseMessagingService.ACTION).putExtra("type", "call").putExtra("caller", "Jordan Lee");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().withIntent(push).startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(MyFirebaseMessagingService.CALL_NOTIFICATION);
        assertEquals("Jordan Lee", shadowOf(shown).getContentText().toString());

        Intent answer = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        new HeadsUpNotificationActionReceiver().onReceive(context(), answer);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void permissionBroadcastAsksTheCurrentActivity() {
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RequestPermissionReceiver().onReceive(context(), new Intent().putExtra("permission", Manifest.permission.CAMERA));

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[1]);
    }
}
