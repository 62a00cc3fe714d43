/*
 * Posts the same style of congratulation notification as NotificationPublisher, but under its own
 * id and request code. It stores the send time under "soberDateSent" and then broadcasts the
 * "com.solvitra.solvitra.soberDay" action so other components can react. onReceive must set the
 * context and notificationManager fields before createSoberDayNotification runs, because that
 * method reads both.
 */
package com.solvitra.truemobilehealth.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SoberDayNotificationPublisher extends BroadcastReceiver {
    private NotificationManager notificationManager;
    private Context context;
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private NotificationCompat.Builder notificationBuilder;

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(this.getClass().getName(),"Received Sober Broadcast");
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createSoberDayNotification();

        // Sent only after the notification is posted and the timestamp write is queued; it is an
        // implicit broadcast with no extras.
        context.sendBroadcast(new Intent("com.solvitra.solvitra.soberDay"));
    }

    /**
     * Public, but it depends on context and notificationManager being set by onReceive; calling it
     * before onReceive leaves both null.
     */
    public void createSoberDayNotification() {
        final Intent mainActivity = new Intent(context, MainActivity.class);

        PendingIntent pendingMainIntent = null;
        // Request code 10 keeps this pending intent separate from NotificationPublisher's request
        // code 0, even though both target MainActivity.
        pendingMainIntent = PendingIntent.getActivity(context, 10, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        String name;
        // With no loaded user, the name comes from the "first_name" preference, which defaults to
        // empty.
        if (AppHelper.getCurrentUser() == null) {
            name = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("first_name", "");
        } else {
            name = AppHelper.getCurrentUser().getFirst_name();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(ContextCompat.getColor(context, R.color.app_blue))
                    .setContentText("Another 30 days clean and sober!")
                    .setContentTitle("Congrats " + name + "!");
            notificationBuilder.setContentIntent(pendingMainIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentText("Another 30 days clean and sober!")
                    .setContentTitle("Congrats " + name + "!");
            notificationBuilder.setContentIntent(pendingMainIntent);
        }

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Id 101 lets this notification coexist with the one NotificationPublisher posts under
        // 100; a repeat post here replaces the earlier one.
        notificationManager.notify(101, notification);

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Records local time as "yyyy-MM-dd HH:mm:ss" using this instance's own formatter.
        sp.edit().putString("soberDateSent", formatter.format(new Date())).apply();
    }
}
