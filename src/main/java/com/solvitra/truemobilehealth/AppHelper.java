package com.solvitra.truemobilehealth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.solvitra.truemobilehealth.activities.ActivitiesFragment;
import com.solvitra.truemobilehealth.activities.ActivityModel;
import com.solvitra.truemobilehealth.activities.ActivityProgress;
import com.solvitra.truemobilehealth.receivers.NotificationPublisher;
import com.solvitra.truemobilehealth.receivers.SoberDayNotificationPublisher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared across the app's screens and services for the signed-in user.
 */
public class AppHelper {
    /**
     * Shared state only; nothing here is saved, so all of it is lost when the process ends.
     */
    private static User currentUser;
    private static Date currentDate;
    private static List<ActivityModel> activities = new ArrayList<>();
    private static List<View> emojis = new ArrayList<>();
    private static View selectedEmoji;
    private static int lastNetworkStatus = 1000;
    /**
     * Copy-on-write lists let one thread walk a queue while another adds to it. Each iterator sees
     * the list as it was when it started.
     */
    private static final List<Integer> offlineProgressDel = new CopyOnWriteArrayList<>();
    private static final List<ActivityProgress> offlineProgressAdd = new CopyOnWriteArrayList<>();
    /**
     * Concurrent map, so reads and writes may come from different threads without a lock. A null
     * key or value throws.
     */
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
        // Read-only view: a put through getPlaceMap throws UnsupportedOperationException. A type
        // that is not listed gives null from get.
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
        // Unregistering needs both tokens. With either one missing, the call is skipped.
        if (!accessToken.isEmpty() && !fcmToken.isEmpty()) {
            com.twilio.voice.Voice.unregister(accessToken, com.twilio.voice.Voice.RegistrationChannel.FCM, fcmToken, null);
        }
        // The access token is removed whether or not the unregister call was made.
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

    /** "Today" as the tab opened last set it. */
    public static Date getCurrentDate() {
        return currentDate;
    }

    public static void setCurrentDate(Date date) {
        currentDate = date;
    }

    /** The activities in the order the Activities tab lists them. */
    public static List<ActivityModel> getActivities() {
        return activities;
    }

    public static void setActivities(List<ActivityModel> list) {
        activities = list;
    }

    /** The mood images of the mood bar. */
    public static List<View> getEmojis() {
        return emojis;
    }

    public static void setEmojis(List<View> list) {
        emojis = list;
    }

    /** The mood image the user picked last, or null. */
    public static View getSelectedEmoji() {
        return selectedEmoji;
    }

    public static void setSelectedEmoji(View emoji) {
        selectedEmoji = emoji;
    }

    /** Monday of the week the Activities tab shows (yyyy-MM-dd). */
    public static String getMonday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(weekDay(Calendar.MONDAY));
    }

    /** Sunday of the week the Activities tab shows (yyyy-MM-dd). */
    public static String getEndOfWeek() {
        return new SimpleDateFormat("yyyy-MM-dd").format(weekDay(Calendar.SUNDAY));
    }

    private static Date weekDay(int day) {
        Calendar calendar = Calendar.getInstance();
        // With Monday as the first day, setting DAY_OF_WEEK stays inside the Monday-to-Sunday week
        // of the shown date. For a Wednesday, Monday is two days back and Sunday four days ahead.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(ActivitiesFragment.dateShowing == null ? new Date() : ActivitiesFragment.dateShowing);
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return calendar.getTime();
    }

    /**
     * The day of the programme a date falls on ("Day 12"), or of the aftercare once the programme
     * has ended. With full, the programme's length is named too ("Day 12 of 90").
     */
    public static String getProgramDay(Date date, boolean full, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Without a signed-in user, the dates stored in preferences are used.
        String start = currentUser == null ? preferences.getString("program_start", "") : currentUser.getProgram_start();
        String end = currentUser == null ? preferences.getString("program_end", "") : currentUser.getProgram_end();
        try {
            // The start date is Day 1, so a date 11 days after the start gives day 12. Start and
            // end both count, so dates 89 days apart give a length of 90.
            long day = daysBetween(parseDay(start), date) + 1;
            long length = daysBetween(parseDay(start), parseDay(end)) + 1;
            // The day after the last programme day is aftercare day 1: length 90 and day 95 give
            // aftercare day 5.
            if (day > length) {
                return context.getString(R.string.aftercare_day, day - length);
            }
            return full ? context.getString(R.string.program_day_of, day, length) : context.getString(R.string.program_day, day);
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }

    /** How many days sober the user is on a date, counted from the sober date. */
    public static String getSoberDate(Date date, Context context) {
        String soberDate = currentUser == null
                ? context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("sober_date", "")
                : currentUser.getSober_date();
        try {
            // Unlike the programme day, the sober date itself counts as 0 days.
            long days = daysBetween(parseDay(soberDate), date);
            return context.getResources().getQuantityString(R.plurals.days_sober, (int) days, days);
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Sets the alarms for the next 30-day milestones of the programme and of the sober date; each
     * then repeats every 30 days. A milestone already sent (birthdaySent, soberDateSent) is not
     * sent again.
     */
    public static void scheduleMilestones(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Calling this again replaces each alarm. The same request code and publisher give the
        // same PendingIntent, and AlarmManager keeps one alarm per PendingIntent.
        scheduleMilestone(context, NotificationPublisher.class, 0,
                nextMilestone(preferences.getString("program_start", ""), preferences.getString("birthdaySent", ""), new Date()));
        scheduleMilestone(context, SoberDayNotificationPublisher.class, 10,
                nextMilestone(preferences.getString("sober_date", ""), preferences.getString("soberDateSent", ""), new Date()));
    }

    private static void scheduleMilestone(Context context, Class<?> publisher, int requestCode, Date milestone) {
        // With no start date no alarm is set, and any earlier alarm stays as it was.
        if (milestone == null) {
            return;
        }
        PendingIntent alarm = PendingIntent.getBroadcast(context, requestCode, new Intent(context, publisher), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC_WAKEUP, milestone.getTime(), 30 * AlarmManager.INTERVAL_DAY, alarm);
    }

    /**
     * The first 30th day from a start date that is not before today and comes after the day the
     * last one was sent, or null without a start date.
     */
    static Date nextMilestone(String start, String sent, Date today) {
        try {
            Date from = parseDay(start);
            // after is the first day number a milestone may fall on: today's, or the day after the
            // last one sent, whichever is later.
            long after = Math.max(daysBetween(from, today), sent.isEmpty() ? 0 : daysBetween(from, parseDay(sent)) + 1);
            Calendar milestone = Calendar.getInstance();
            milestone.setTime(from);
            // Rounded up to a multiple of 30, at least 30. Day 45 gives 60, day 60 gives 60 and
            // day 0 gives 30; a milestone sent on day 60 moves it to 90.
            milestone.add(Calendar.DATE, (int) Math.max(30, (after + 29) / 30 * 30));
            return milestone.getTime();
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    static Date parseDay(String serverDate) throws ParseException {
        // Only the part before a T is read, so a plain "yyyy-MM-dd" and a full ISO timestamp both
        // give midnight of that day in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(serverDate.split("T")[0]);
    }

    /** Whole calendar days from one date to another. */
    static long daysBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        for (Calendar c : new Calendar[]{a, b}) {
            // Both dates move to noon and the difference is rounded, so a 23- or 25-hour day still
            // counts as one (23/24 rounds to 1). The result is negative when to is before from.
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000d);
    }
}
