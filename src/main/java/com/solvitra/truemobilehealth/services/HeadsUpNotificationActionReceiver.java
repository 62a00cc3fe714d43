/*
 * Handles taps on a heads-up notification's action. When the tapped intent names the expected
 * notification and carries a voip call bundle, it opens CallActivity as a new task. Whatever the
 * outcome, it then closes the notification shade and stops MyFirebaseMessagingService.
 */
package com.solvitra.truemobilehealth.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvitra.truemobilehealth.activities.CallActivity;

public class HeadsUpNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String notificationId = intent.getStringExtra("NOTIFICATION_ID");
            Bundle call_sid = intent.getBundleExtra("CALL_SID");
            if (notificationId != null) {
                performClickAction(context, notificationId, call_sid);

            }
            //This is used to close the notification tray
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Runs even when no call is started, so any intent with extras dismisses the shade and
            // stops the service.
            context.sendBroadcast(it);
            context.stopService(new Intent(context, MyFirebaseMessagingService.class));
        }
    }

    private void performClickAction(Context context, String notificationId, Bundle call_sid) {
        Log.e("click","performed");
        if (notificationId.equals("NOTIFICATION_ID")&&call_sid!=null&&call_sid.get("type").equals("voip")) {
            //Start call activity
            try {
                Intent call = new Intent(context, CallActivity.class);
                // Needed because a receiver's context is not an activity, so startActivity must
                // open a new task.
                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(call);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
