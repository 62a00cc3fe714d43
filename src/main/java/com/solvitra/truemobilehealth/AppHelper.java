package com.solvitra.truemobilehealth;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvitra.truemobilehealth.activities.ActivityProgress;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared across the app's screens and services for the signed-in user.
 */
public class AppHelper {
    private static User currentUser;
    private static int lastNetworkStatus = 1000;
    private static final List<Integer> offlineProgressDel = new CopyOnWriteArrayList<>();
    private static final List<ActivityProgress> offlineProgressAdd = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Integer> offlineProgressMap = new ConcurrentHashMap<>();
    private static final Map<Integer, String> placeMap;

    static {
        Map<Integer, String> places = new HashMap<>();
        places.put(9, "Bar");
        places.put(15, "Cafe");
        places.put(23, "Church");
        places.put(44, "Gym");
        places.put(50, "Hospital");
        places.put(55, "Library");
        places.put(69, "Park");
        places.put(79, "Restaurant");
        places.put(82, "School");
        places.put(88, "Store");
        placeMap = Collections.unmodifiableMap(places);
    }

    /** Lets the next return to the app skip the PIN, while a call screen is in front. */
    public static boolean skipPinForTwilio;
    /** Set once a runtime permission has been asked for. */
    public static boolean permissionRequested;
    /** When activities were last loaded (ISO 8601), or "" to load them all. */
    public static String LAST_ACTIVITIES_LOAD = "";

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * Ends this device's registration for incoming calls, made with the stored Twilio access
     * token and push token.
     */
    public static void unregisterTwilio(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String accessToken = preferences.getString("twilio_access_token", "");
        String fcmToken = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("firebase_token", "");
        if (!accessToken.isEmpty() && !fcmToken.isEmpty()) {
            com.twilio.voice.Voice.unregister(accessToken, com.twilio.voice.Voice.RegistrationChannel.FCM, fcmToken, null);
        }
        preferences.edit().remove("twilio_access_token").apply();
    }

    public static boolean appInForeground() {
        return !MainApplication.inBackground;
    }

    public static int getLastNetworkStatus() {
        return lastNetworkStatus;
    }

    public static void setLastNetworkStatus(int status) {
        lastNetworkStatus = status;
    }

    /** Ids of progresses deleted while offline, waiting to be deleted on the server. */
    public static List<Integer> getOfflineProgressDel() {
        return offlineProgressDel;
    }

    /** Progresses added while offline, waiting to be posted. */
    public static List<ActivityProgress> getOfflineProgressAdd() {
        return offlineProgressAdd;
    }

    /** Activity id of each progress id queued for deletion. */
    public static Map<Integer, Integer> getOfflineProgressMap() {
        return offlineProgressMap;
    }

    /** Names of the numeric place types that locations carry. */
    public static Map<Integer, String> getPlaceMap() {
        return placeMap;
    }
}
