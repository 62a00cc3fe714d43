/*
 * Stand-in for Firebase Cloud Messaging (see RemoteMessage): push messages come from Google's
 * servers, which these machines cannot reach. A run or test hands one in by starting the service
 * with action com.google.firebase.MESSAGING_EVENT and the message's data as string extras.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<>();
            // A non-String extra maps to null, since Bundle.getString gives null for it.
            for (String key : intent.getExtras().keySet()) data.put(key, intent.getExtras().getString(key));
            onMessageReceived(new RemoteMessage(data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
