/*
 * Stand-in for Twilio's Voice SDK (com.twilio.voice): its native libraries are Android builds and
 * its calls go to Twilio's servers, which these machines lack. It keeps this device's
 * registrations for incoming calls in memory, reads call invites from pushes, and places calls that
 * ring at once and are answered ANSWER_DELAY ms later.
 */
package com.twilio.voice;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Voice {
    public enum RegistrationChannel { FCM, GCM }

    public static final long ANSWER_DELAY = 2000;
    private static final Set<String> registrations = new HashSet<>();

    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        return new Call(params, listener, ANSWER_DELAY);
    }

    /** A push that carries a call's id announces an incoming call: the listener hears its invite. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (data.get("twi_call_sid") == null) return false;
        listener.onCallInvite(new CallInvite(data));
        return true;
    }

    /**
     * Never fails and answers at once on the caller's thread; Twilio's registration is
     * asynchronous and can fail.
     */
    public static synchronized void register(String accessToken, RegistrationChannel channel, String fcmToken, RegistrationListener listener) {
        registrations.add(channel + ":" + fcmToken);
        if (listener != null) listener.onRegistered(accessToken, fcmToken);
    }

    public static synchronized void unregister(String accessToken, RegistrationChannel channel, String fcmToken, UnregistrationListener listener) {
        registrations.remove(channel + ":" + fcmToken);
        if (listener != null) listener.onUnregistered(accessToken, fcmToken);
    }

    public static synchronized boolean isRegistered(RegistrationChannel channel, String fcmToken) {
        return registrations.contains(channel + ":" + fcmToken);
    }
}
