/*
 * Posts a congratulation notification when its broadcast arrives, then records the send time in
 * the "preferences" store under "birthdaySent". onReceive stores the context and notification
 * manager in fields before calling the builder method, which reads both, so that order must be
 * kept. Tapping the notification opens MainActivity and dismisses it.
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

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationPublisher extends BroadcastReceiver {
    private NotificationManager notificationManager;
    private Context context;
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private NotificationCompat.Builder notificationBuilder;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createBirthdayNotification();
    }

    private void createBirthdayNotification() {
        final Intent mainActivity = new Intent(context, MainActivity.class);

        PendingIntent pendingMainIntent = null;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent for the same
        // MainActivity intent and request code, updating it rather than creating a second one.
        pendingMainIntent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        String name;
        // Falls back to the saved first name when no user is loaded in AppHelper; if that
        // preference is missing too, the title reads "Congrats !".
        if (AppHelper.getCurrentUser() == null) {
            name = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("first_name", "");
        } else {
            name = AppHelper.getCurrentUser().getFirst_name();
        }

        // Lollipop and later get notification_logo tinted with app_blue; older versions use the
        // app icon with no color set.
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
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 100 makes a new post replace the previous one from this receiver instead of
        // stacking; SoberDayNotificationPublisher uses 101, so the two do not overwrite each
        // other.
        notificationManager.notify(100, notification);

        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The timestamp is local time in "yyyy-MM-dd HH:mm:ss"; apply queues the write without
        // blocking.
        sp.edit().putString("birthdaySent", formatter.format(new Date())).apply();
    }
}
