/*
 * Exercises the Activities tab of MainActivity against the shared backend data. It covers listing
 * the day's activities with their daily or weekly marks, the empty view, adding and deleting
 * progress online and while offline, moving between programme days, the mood bar, and sign-out on
 * a rejected request. openTab sets up a three-day programme around today, runs ActivitiesService
 * by hand, and waits until both the list and the emoji bar are filled. The backend is shared by
 * every test in the class, so each test restores what it changes: clearProgress drops progress
 * after each test, and the empty-programme test puts the activities back.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.activities.ActivitiesFragment;
import com.solvitra.truemobilehealth.activities.ActivitiesService;
import com.solvitra.truemobilehealth.activities.AddProgressService;
import com.solvitra.truemobilehealth.activities.DeleteProgressService;
import com.solvitra.truemobilehealth.receivers.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivitiesTabTest extends AppTestBase {

    /**
     * Without this, progress added in one test would change the counts checked by the next test.
     */
    @After
    public void clearProgress() {
        backend.data.getAsJsonArray("activities").forEach(a -> a.getAsJsonObject().remove("progresses"));
    }

    /**
     * Gives the date offset days from today, at midnight, in the same text form as program_start
     * and program_end. For example, day(-1) is yesterday.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + "T00:00:00.000";
    }

    /** Signed in (PIN passed), the Activities tab open and loaded from the backend. */
    private static MainActivity openTab() {
        return openTab(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * The programme runs from yesterday to tomorrow, so today is day 2 of 3. program_start is
     * overwritten in prefs after storeSession copied it, while program_end is changed only on the
     * backend record, after it was copied.
     */
    private static MainActivity openTab(ActivityController<MainActivity> controller) {
        storeSession();
        ExtensionsKt.getSharedPrefs(context()).edit().putString("program_start", day(-1)).commit();
        backend.clientByPhone("5550100").addProperty("program_end", day(1));
        MainActivity main = controller.setup().get();
        // Robolectric does not run started services, so the activities load is run here. The wait
        // covers both the list and the emoji bar, which fill separately.
        runStartedServices(ActivitiesService.class);
        waitFor(() -> list(main).getAdapter().getCount() > 0 && emojis(main).getChildCount() > 0);
        return main;
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.activityListView);
    }

    private static LinearLayout emojis(MainActivity main) {
        return main.findViewById(R.id.emojiList);
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so the row reflects the adapter's
     * current data rather than a recycled child.
     */
    private static View row(MainActivity main, int position) {
        ListAdapter adapter = list(main).getAdapter();
        return adapter.getView(position, null, list(main));
    }

    /** Progresses the backend holds for an activity. */
    private static int progresses(int activity) {
        // Counts the progress entries stored on the backend for that activity id. A missing
        // progresses key, as after clearProgress, counts as 0.
        JsonObject found = backend.find("activities", a -> a.get("id").getAsInt() == activity);
        return found.has("progresses") ? found.getAsJsonArray("progresses").size() : 0;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.activityTitle)).getText().toString();
    }

    @Test
    public void tabListsTodaysActivitiesWithTheirMarksInOrder() {
        MainActivity main = openTab();

        // Row 1 is a daily activity: it shows two daily marks and hides the weekly layout. Row 2
        // shows three weekly marks.
        assertEquals(3, list(main).getAdapter().getCount());
        assertEquals("Attend a meeting", title(row(main, 0)));
        assertEquals("Call your sponsor", title(row(main, 1)));
        assertEquals("Exercise", title(row(main, 2)));
        assertEquals(2, ((ViewGroup) row(main, 1).findViewById(R.id.dailyItemLayout)).getChildCount());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.weeklyItemLayout).getVisibility());
        assertEquals(3, ((ViewGroup) row(main, 2).findViewById(R.id.weeklyItemLayout)).getChildCount());
        // The expected text is day 2 of 3, from the yesterday-to-tomorrow programme set up in
        // openTab.
        assertEquals(context().getString(R.string.program_day_of, 2, 3), ((TextView) main.findViewById(R.id.solviTraDays)).getText().toString());
    }

    @Test
    public void emptyProgrammeShowsTheCoachTerm() {
        // The seeded activities are swapped for an empty array. The finally block puts them back
        // and resets coach_term, so later tests in the class see the seeded data.
        JsonArray activities = backend.data.remove("activities").getAsJsonArray();
        backend.data.add("activities", new JsonArray());
        try {
            storeSession();
            backend.data.getAsJsonObject("settings").addProperty("coach_term", "Mentor");
            ExtensionsKt.getSettingsPrefs(context()).edit().putString("coach_term", "Mentor").commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AtomicBoolean saved = new AtomicBoolean();
            // With nothing to list, the adapter count cannot signal that loading is done. The
            // activitiesUpdated broadcast is used instead, then the hidden spinner.
            context().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    saved.set(true);
                }
            }, new IntentFilter("com.solvitra.solvitra.activitiesUpdated"));
            runStartedServices(ActivitiesService.class);
            waitFor(saved::get);
            waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(0, list(main).getAdapter().getCount());

            TextView empty = main.findViewById(R.id.empty_view);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(context().getString(R.string.empty_view_message, "Mentor"), empty.getText().toString());
        } finally {
            backend.data.add("activities", activities);
            backend.data.getAsJsonObject("settings").addProperty("coach_term", "Coach");
        }
    }

    @Test
    public void plusAddsAProgressAndDeleteRemovesIt() {
        MainActivity main = openTab();
        // Row 0 is activity 101. The add must reach both the backend and the local database of
        // client 7 for today.
        row(main, 0).findViewById(R.id.addButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(toastShown(R.string.toast_progress_added));
        assertEquals(1, progresses(101));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(1, DatabaseHandler.getInstance(context()).getProgressCount(7, 101, today));

        ShadowToast.reset();
        // A click on bottom_wrapper deletes the progress just added. reset() above makes sure the
        // toast checked is the new one.
        row(main, 0).findViewById(R.id.bottom_wrapper).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(toastShown(R.string.toast_progress_removed));
        assertEquals(0, progresses(101));
        assertEquals(0, DatabaseHandler.getInstance(context()).getProgressCount(7, 101, today));
    }

    @Test
    public void offlineChangesAreQueuedAndSentWhenTheNetworkReturns() throws InterruptedException {
        MainActivity main = openTab();
        row(main, 1).findViewById(R.id.addButton).performClick();
        waitFor(() -> toastShown(R.string.toast_progress_added));
        // Clearing the active network and delivering the connectivity broadcast puts the app in
        // offline mode. After that, the delete on row 1 and the add on row 0 are queued in
        // AppHelper instead of sent.
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new NetworkChangeReceiver().onReceive(context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        row(main, 1).findViewById(R.id.bottom_wrapper).performClick();
        row(main, 0).findViewById(R.id.addButton).performClick();
        assertEquals(1, AppHelper.getOfflineProgressDel().size());
        assertEquals(1, AppHelper.getOfflineProgressAdd().size());
        String recorded = AppHelper.getOfflineProgressAdd().get(0).getClient_created_at();
        // The sleep makes a timestamp taken at send time differ by over a second from the recorded
        // one. The later equality check thus proves that the queued client_created_at is the one
        // sent.
        Thread.sleep(1100);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        new NetworkChangeReceiver().onReceive(context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network and repeating the broadcast starts the services that flush both
        // queues. Only these two are run.
        runStartedServices(DeleteProgressService.class, AddProgressService.class);
        // Expected final state: activity 101 has the queued add, and activity 102 lost the
        // progress added before going offline.
        waitFor(() -> progresses(101) == 1 && progresses(102) == 0);

        assertTrue(AppHelper.getOfflineProgressAdd().isEmpty() && AppHelper.getOfflineProgressDel().isEmpty());
        JsonObject sent = backend.find("activities", a -> a.get("id").getAsInt() == 101).getAsJsonArray("progresses").get(0).getAsJsonObject();
        assertEquals(recorded, sent.get("client_created_at").getAsString());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        waitFor(() -> DatabaseHandler.getInstance(context()).getProgressCount(7, 101, today) == 1);
    }

    @Test
    public void daysMoveWithinTheProgrammeAndTheDateReturnsToToday() {
        MainActivity main = openTab();
        View previous = main.findViewById(R.id.previousDateButton);
        View next = main.findViewById(R.id.nextDateButton);
        assertTrue(previous.isEnabled() && next.isEnabled());

        // Going back from day 2 reaches day 1, the programme start, so previous is disabled. That
        // day shows only Exercise with add disabled, and the mood bar is hidden.
        previous.performClick();
        waitFor(() -> !previous.isEnabled());
        assertTrue(ActivitiesFragment.notToday);
        assertEquals(View.GONE, main.findViewById(R.id.moodParentLayout).getVisibility());
        for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
            assertEquals("Exercise", title(row(main, i)));
            assertFalse(row(main, i).findViewById(R.id.addButton).isEnabled());
        }

        // Two steps forward from day 1 reach day 3, the last day, which disables next.
        next.performClick();
        next.performClick();
        waitFor(() -> !next.isEnabled());
        assertEquals(context().getString(R.string.program_day_of, 3, 3), ((TextView) main.findViewById(R.id.solviTraDays)).getText().toString());

        // currentDate returns to today: notToday is cleared, both arrows work, and the mood bar
        // shows again.
        main.findViewById(R.id.currentDate).performClick();
        waitFor(() -> next.isEnabled() && previous.isEnabled());
        assertFalse(ActivitiesFragment.notToday);
        assertEquals(View.VISIBLE, main.findViewById(R.id.moodParentLayout).getVisibility());
    }

    @Test
    public void moodBarShowsEnabledMoodsOnceAndRecordsTheTappedOne() {
        MainActivity main = openTab();
        assertEquals(3, emojis(main).getChildCount());

        // A second MainActivity loads the moods again. Waiting for at least two fetches before
        // counting checks that the bar is not filled twice.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> backend.requests.stream().filter(r -> r.equals("GET /api/v2/moods/all")).count() >= 2);
        assertEquals(3, emojis(again).getChildCount());

        // First child of the second emoji container. Tapping it must post mood_type 3, keep that
        // view as the selected emoji, and store one mood for today.
        View calm = ((ViewGroup) emojis(again).getChildAt(1)).getChildAt(0);
        calm.performClick();
        waitFor(() -> backend.moods.size() > 0);

        assertEquals(3, backend.moods.get(0).getAsJsonObject().get("mood_type").getAsInt());
        assertSame(calm, AppHelper.getSelectedEmoji());
        assertEquals(1, DatabaseHandler.getInstance(context()).getMoods(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).size());
    }

    @Test
    public void moodBarWorksOnADatabaseUpgradedFromVersion4() {
        // Dropping displayMoods and setting the version to 4 makes the next open of the helper run
        // the upgrade from 4. Closing here lets getWritableDatabase reopen it and upgrade.
        SQLiteDatabase old = DatabaseHandler.getInstance(context()).getWritableDatabase();
        old.execSQL("DROP TABLE displayMoods");
        old.setVersion(4);
        old.close();

        assertEquals(3, emojis(openTab()).getChildCount());
    }

    @Test
    public void unauthorizedProgressSignsOutToLogin() {
        MainActivity main = openTab();
        // Clearing every session makes the stored token unknown, so the add request is rejected
        // and the app must sign out.
        backend.sessions.clear();
        row(main, 0).findViewById(R.id.addButton).performClick();
        waitFor(() -> !ExtensionsKt.getSharedPrefs(context()).contains("auth_token"));

        // Other screens may have been started first, so intents are skipped until LoginActivity.
        // It is started through the application, which is why FLAG_ACTIVITY_NEW_TASK must be set.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (login != null && !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(login != null && (login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // After signing in again, the activities reload as before, including the two daily marks
        // of row 1.
        MainActivity again = signIn();
        runStartedServices(ActivitiesService.class);
        waitFor(() -> list(again).getAdapter().getCount() == 3);
        assertEquals(2, ((ViewGroup) row(again, 1).findViewById(R.id.dailyItemLayout)).getChildCount());
    }

    @Test
    public void backClosesTheMainScreenWithItsMoodBar() {
        // The controller is kept so the test can drive pause, stop and destroy after back. This
        // checks that teardown succeeds while the mood bar is shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openTab(controller);
        main.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(main.isFinishing());
    }
}
