/*
 * Stand-in for Twilio's Video SDK (com.twilio.video): its native libraries are Android builds and
 * its rooms live on Twilio's servers, which these machines lack. A room connects on the main
 * thread right after it is asked for.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    public static Room connect(Context context, String accessToken, String roomName, final Room.Listener listener) {
        final Room room = new Room(roomName, listener);
        // The token is never checked and every room connects, whereas Twilio's can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                room.connected();
            }
        });
        return room;
    }
}
