/*
 * Robolectric tests for MainActivity's Journey tab: places and moods are seeded in the test
 * backend or fed in as simulated device fixes, the location, activity and GPS services are run,
 * and the list rows, map markers and polyline, the date controls, and the permission and
 * location-settings prompts are checked. serverLocation builds backend records for today with
 * client_id 7, the same id the local database is queried with. openJourney signs in by creating a
 * PIN and then calls journeyTab, which runs the started services and waits for moods before
 * selecting tab 1. clearJourney empties the backend lists after each test.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceDetectionApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.activities.ActivitiesService;
import com.solvitra.truemobilehealth.journey.LocationsFragment;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.services.LocationsService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class JourneyTabTest extends AppTestBase {
    /**
     * Fixed when the class is initialized; every seeded date and every database query for today
     * uses this value.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Empties the backend's locations and moods after each test so records seeded by one test are
     * not seen by the next.
     */
    @After
    public void clearJourney() {
        while (backend.locations.size() > 0) backend.locations.remove(0);
        while (backend.moods.size() > 0) backend.moods.remove(0);
    }

    private static void serverLocation(int id, String time, String name, double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("id", id);
        location.addProperty("client_id", 7);
        // Times are written as H:mm without padding, for example "8:00", after today's date.
        location.addProperty("date", TODAY + " " + time);
        location.addProperty("name", name);
        location.addProperty("address", name + " street");
        location.addProperty("latitude", lat);
        location.addProperty("longitude", lng);
        location.add("types", new com.google.gson.JsonArray());
        backend.locations.add(location);
    }

    private static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Signed in with a new PIN (which starts the journey sync), moods loaded, Journey tab open. */
    private static MainActivity openJourney(boolean permission) {
        // Without the flag the fine-location grant is skipped, which the permission test relies
        // on; GPS is enabled either way.
        if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The creation dialog is looked up again for the confirming entry of the same PIN.
        PinGateTest.typePin(PinGateTest.dialog(main, PinCreationDialog.NAME).getView(), "1357");
        PinGateTest.typePin(PinGateTest.dialog(main, PinCreationDialog.NAME).getView(), "1357");
        return journeyTab(main);
    }

    /** The journey synced (as signing in or a new PIN starts it), moods loaded, Journey tab open. */
    private static MainActivity journeyTab(MainActivity main) {
        // Started services are run explicitly here, since they are only queued when sign-in or PIN
        // creation starts them.
        runStartedServices(ActivitiesService.class, LocationsService.class, GPSTracker.class);
        // Waiting for display moods keeps the tab from opening before the sync has stored them.
        waitFor(() -> DatabaseHandler.getInstance(context()).getDisplayMoods().size() > 0);
        main.bottomBar.selectTabAtPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.locationsListView);
    }

    private static GoogleMap map(MainActivity main) {
        Fragment journey = main.getFragmentManager().findFragmentById(R.id.selectedTabFrame);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) journey.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        waitFor(() -> map.get() != null);
        return map.get();
    }

    private static String rowTitle(MainActivity main, int position) {
        View row = list(main).getAdapter().getView(position, null, list(main));
        TextView title = row.findViewById(R.id.titleTextView);
        // Mood rows have no titleTextView, so their text comes from moodTextView.
        return title != null ? title.getText().toString() : ((TextView) row.findViewById(R.id.moodTextView)).getText().toString();
    }

    private static boolean rowSelected(MainActivity main, int position) {
        View row = list(main).getAdapter().getView(position, null, list(main)).findViewById(R.id.journeyItemLayout);
        // Selection is read from the drawable resource the row background was created from.
        return shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.journey_item_background_selected;
    }

    private static void tap(GoogleMap map, View mapView, LatLng point) {
        // Projects the point to screen pixels and sends a down and up there, then runs the main
        // looper so click handlers take effect.
        PointF p = map.toScreen(point);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void journeyShowsTodaysPlacesAndMoodsNewestFirstOnTheMap() {
        // Two Home records twenty minutes apart, one Gym, and a 9:15 mood linked to location 501.
        serverLocation(501, "8:00", "Home", 33.45, -112.07);
        serverLocation(502, "8:20", "Home", 33.45, -112.07);
        serverLocation(503, "10:30", "Gym", 33.46, -112.05);
        JsonObject mood = new JsonObject();
        mood.addProperty("id", 601);
        mood.addProperty("mood_type", 1);
        mood.addProperty("location_id", 501);
        mood.addProperty("date", TODAY + " 9:15");
        backend.moods.add(mood);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = journeyTab(signIn());
        // Three rows from four records: the two Home records are expected to merge into one row.
        waitFor(() -> list(main).getAdapter().getCount() == 3);

        assertEquals("Gym", rowTitle(main, 0));
        assertEquals(context().getString(R.string.mood_feeling, "Happy"), rowTitle(main, 1));
        assertEquals("Home", rowTitle(main, 2));
        TextView homeTime = list(main).getAdapter().getView(2, null, list(main)).findViewById(R.id.timeView);
        // The merged Home row runs from the first record at 8:00 to the second at 8:20.
        assertEquals("8:00 AM\nto 8:20 AM", homeTime.getText().toString());

        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 3);
        // The first two polyline points are newest first: Gym, then Home.
        assertEquals(Arrays.asList(new LatLng(33.46, -112.05), new LatLng(33.45, -112.07)), map.getPolylines().get(0).getPoints().subList(0, 2));
    }

    @Test
    public void rowsAndMarkersSelectEachOther() {
        serverLocation(511, "8:00", "Home", 33.45, -112.07);
        serverLocation(512, "11:00", "Library", 33.452, -112.07);
        MainActivity main = openJourney(true);
        waitFor(() -> list(main).getAdapter().getCount() == 2);
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);

        // Clicking row 1 (Home, the older place) centres the camera on Home and gives marker 1 the
        // selected icon and an open info window.
        list(main).performItemClick(null, 1, 1);
        Marker home = map.getMarkers().get(1);
        assertEquals(new LatLng(33.45, -112.07), map.getCameraPosition().target);
        assertEquals(R.drawable.location_and_pin, home.getIcon().getResourceId());
        assertTrue(home.isInfoWindowShown());

        View mapView = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.selectedTabFrame)
                .getChildFragmentManager().findFragmentById(R.id.map)).getView();
        // Tapping marker 0 (Library) selects row 0 and moves the selected icon to it, putting Home
        // back to location_marker.
        tap(map, mapView, map.getMarkers().get(0).getPosition());
        assertTrue(rowSelected(main, 0));
        assertEquals(R.drawable.location_and_pin, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.location_marker, home.getIcon().getResourceId());

        // A tap at latitude 33.4487, 0.0013 degrees south of Home and clear of both markers,
        // clears the selection.
        tap(map, mapView, new LatLng(33.4487, -112.07));
        assertFalse(rowSelected(main, 0));
        assertEquals(R.drawable.location_marker, map.getMarkers().get(0).getIcon().getResourceId());
    }

    @Test
    public void daysMoveWithinTheProgrammeAndTheDateReturnsToToday() {
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        MainActivity main = openJourney(true);
        // With the program starting yesterday, today is its second day, so only one step back is
        // possible.
        ExtensionsKt.getSharedPrefs(context()).edit().putString("program_start", yesterday + "T00:00:00.000").commit();
        TextView date = main.findViewById(R.id.currentDate);
        String today = date.getText().toString();
        View previous = main.findViewById(R.id.previousDateButton);

        previous.performClick();
        // One step back reaches the program's first day, which disables the previous button.
        assertFalse(previous.isEnabled());
        assertFalse(today.equals(date.getText().toString()));

        // Tapping the date jumps back to today and enables the button again.
        date.performClick();
        assertTrue(previous.isEnabled());
        assertEquals(today, date.getText().toString());
    }

    @Test
    public void newDeviceLocationsAreNamedPostedOnceAndShown() throws Exception {
        // Three places 0.01 degrees apart in latitude, with type ids 23, 55 and 69.
        PlaceDetectionApi.addPlace(new Place("Community Center", "1 Main St", new LatLng(33.4, -112.1), Arrays.asList(23)));
        PlaceDetectionApi.addPlace(new Place("Library", "2 Elm St", new LatLng(33.41, -112.1), Arrays.asList(55)));
        PlaceDetectionApi.addPlace(new Place("Park", "3 Oak St", new LatLng(33.42, -112.1), Arrays.asList(69)));
        MainActivity main = openJourney(true);
        for (int i = 0; i < 3; i++) {
            Location device = new Location(LocationManager.GPS_PROVIDER);
            // Each fix is 0.01 degrees north of the one before, timed 10:10, 10:30 and 10:50 with
            // elapsed times 0, 20 and 40 minutes; the first sits 0.0001 degrees from the Community
            // Center.
            device.setLatitude(33.4001 + i * 0.01);
            device.setLongitude(-112.1);
            device.setTime(new SimpleDateFormat("yyyy-MM-dd H:mm").parse(TODAY + " 10:" + (10 + 20 * i)).getTime());
            device.setElapsedRealtimeNanos(Duration.ofMinutes(20 * i).toNanos());
            shadowOf(locationManager()).simulateLocation(device);
            // Copied to an effectively final local for the lambda; the wait makes sure each fix is
            // stored before the next is sent.
            int fixes = i + 1;
            waitFor(() -> DatabaseHandler.getInstance(context()).getLocations(7, TODAY).size() >= fixes);
        }
        waitFor(() -> list(main).getAdapter().getCount() == 3);

        // Rows are newest first; the backend receives exactly one post per fix, and the first post
        // carries the Community Center's address with type 23 as a string.
        assertEquals(Arrays.asList("Park", "Library", "Community Center"), Arrays.asList(rowTitle(main, 0), rowTitle(main, 1), rowTitle(main, 2)));
        assertEquals(3, backend.locations.size());
        assertEquals(3, DatabaseHandler.getInstance(context()).getLocations(7, TODAY).size());
        JsonObject posted = backend.locations.get(0).getAsJsonObject();
        assertEquals("1 Main St", posted.get("address").getAsString());
        assertEquals("23", posted.getAsJsonArray("types").get(0).getAsString());
    }

    @Test
    public void locationPermissionIsAskedAndItsAnswerReachesTheJourney() {
        MainActivity main = openJourney(false);
        GoogleMap map = map(main);
        // The request may be issued after the map is ready, so it is waited for.
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(map.isMyLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, the result callback is invoked by hand with request code 1, and
        // my-location must then be on.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void locationOffAsksToOpenTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        storeSession();
        // Storing user_pin beforehand makes the app show the unlock dialog instead of PIN
        // creation.
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "1357").commit();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinGateTest.typePin(PinGateTest.dialog(main, PinUnlockDialog.NAME).getView(), "1357");
        main.bottomBar.selectTabAtPosition(1);
        // One second of main looper time lets the tab post the location-disabled dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(string(R.string.msg_location_disabled), shadowOf(dialog).getMessage().toString());
        // The positive button must open the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
