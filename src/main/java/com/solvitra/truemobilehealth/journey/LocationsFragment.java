/*
 * Shows one day of a client's journey as a list of grouped visited places and mood entries,
 * alongside a Google Map with matching markers joined by a polyline. Each date change starts a
 * LocationHelper.LoadLocationsTask. Its onLocationsLoaded callback groups the raw locations and
 * merges them with moods into JourneyItems sorted newest first. It then refreshes the list adapter
 * and, once the map exists, redraws the markers. The map is requested only after the
 * GoogleApiClient connects, and onMapReady installs click handlers that keep marker icons, the
 * static markerIndex and the list selection in step. Display mood definitions, loaded once in the
 * background, supply the image URLs used for mood markers.
 */
package com.solvitra.truemobilehealth.journey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.BlurBuilder;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.DisplayMood;
import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.LoadLocationsListener;
import com.solvitra.truemobilehealth.LocationHelper;
import com.solvitra.truemobilehealth.Mood;
import com.solvitra.truemobilehealth.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.Random;

/**
 * Fragment that receives location-load, map-ready and Play services connection callbacks itself,
 * so all of that state lives in its fields.
 */
public class LocationsFragment extends Fragment implements LoadLocationsListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = LocationsFragment.class.getSimpleName();

    /**
     * Camera target used by getDeviceLocation only when there is neither a restored camera
     * position nor a last known device location.
     */
    private final LatLng mDefaultLocation = new LatLng(33.448377, -112.074037);

    private static final int LOCATION_POLLING_INTERVAL = 300000;

    /**
     * Request code passed to ExtensionsKt.requestPermission and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Set true by the permission checks in getDeviceLocation and updateLocationUI;
     * onRequestPermissionsResult resets it to false and sets it true again only when the first
     * grant result is granted.
     */
    private boolean mLocationPermissionGranted;

    // The entry point to Google Play services, used by the Places API and Fused Location Provider.
    private GoogleApiClient mGoogleApiClient;

    // Default zoom to use when moving the camera to a location.
    private static final int DEFAULT_ZOOM = 15;

    // Keys for storing activity state.
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

    private static final String MARKER_KEY = "map_markers";
    /**
     * Index into LocationHelper.getMarkers() of the highlighted marker, or -1 when nothing is
     * selected. It is static, so it outlives this instance, and locationSavedReceiver uses it to
     * reopen that marker's info window after a reload.
     */
    public static int markerIndex = -1;

    /**
     * Type codes compared with JourneyItem.getType() to tell place rows from mood rows. On the
     * map, place markers get zIndex 0 and mood markers zIndex 1, and the click and reset code
     * tells them apart by that z-index.
     */
    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_MOOD = 1;

    // The geographical location where the device is currently located. That is, the last-known
    // location retrieved by the Fused Location Provider.
    private Location mLastKnownLocation;

    // Camera position restored from the saved state.
    private CameraPosition mCameraPosition;

    // The map
    private GoogleMap mMap;

    /**
     * Private "preferences" store, used as the fallback for user settings whenever
     * AppHelper.getCurrentUser() is null.
     */
    private SharedPreferences preferences;

    /**
     * Non-null while a location-disabled prompt is showing; the checks before showLocationDialog
     * use it to avoid stacking prompts, and both dialog buttons set it back to null.
     */
    private AlertDialog locationDialog;
    private boolean gpsEnabled;
    private boolean networkEnabled;

    /**
     * The day being shown. The arrow buttons move it by one calendar day, and tapping the header
     * returns it to AppHelper.getCurrentDate().
     */
    private Date displayedDate;

    /**
     * Parses JourneyItem dates to minute precision for the newest-first sort in
     * createJourneyItemList.
     */
    private SimpleDateFormat moodFormat = new SimpleDateFormat("yyyy-MM-dd H:mm");
    /**
     * Day-only format, used so that notToday compares calendar days and ignores the time of day.
     */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    /**
     * Header format for currentDateView, assigned in onCreate.
     */
    private SimpleDateFormat simpleDateFormat;

    private TextView programDay;
    private TextView currentDateView;
    private ImageButton previousDateButton;
    private ImageButton nextDateButton;

    private View view;

    /**
     * Read in onCreate from the current user, or from the "location_time_gap" preference with 60
     * as the default when no user is set.
     */
    private static int LOCATION_TIME_GAP;

    private LocationsListAdapter adapter;

    /**
     * Moods from the last load, or null before the first one; createJourneyItemList accepts null.
     */
    private List<Mood> moods;
    /**
     * Raw rows of the last load. groupLocations sorts this list in place, findLocation searches it
     * by id, and locationSavedReceiver clears it before reloading.
     */
    private List<LocationModel> locations;
    /**
     * Display mood definitions. The list stays empty until LoadDisplayMoodsTask delivers, and
     * until then findMood returns null.
     */
    private List<DisplayMood> displayMoods = new ArrayList<>();

    /**
     * Descriptor of the most recently applied highlight icon; locationSavedReceiver re-applies it
     * to the marker at markerIndex.
     */
    private BitmapDescriptor icon;
    /** The list row of each marker, for marker taps. */
    private final Map<Marker, Integer> markerRows = new HashMap<>();
    private ListView locationsListView;

    private DatabaseHandler dbHandler;
    private int clientId;
    /**
     * True when displayedDate falls on a different calendar day than AppHelper.getCurrentDate().
     * It stops automatic reloads in locationSavedReceiver and turns off the my-location layer in
     * updateLocationUI.
     */
    private static boolean notToday;

    /**
     * Overlay holding a blurred snapshot of the map. onPause shows it and pinUnlockedReceiver
     * hides it.
     */
    private ImageView blurredMap;

    /**
     * Reacts to "location_saved" only while today is displayed: it reloads today's locations and
     * re-highlights the previously selected marker. The re-highlight runs right after the load is
     * started, against whatever marker list LocationHelper holds at that moment.
     */
    private BroadcastReceiver locationSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.locationProgressBar);
            if (!notToday) {
                // The spinner appears only when nothing was loaded before this refresh, so an
                // existing list stays visible while it updates.
                if (locations.isEmpty()) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                locations.clear();
                LocationHelper.LoadLocationsTask locationsTask = new LocationHelper.LoadLocationsTask();
                locationsTask.setDate(new Date());
                locationsTask.setListener(LocationsFragment.this);
                locationsTask.execute(new LocationHelper.LoadLocationParams(clientId, dbHandler));
                // All three guards are needed before indexing: markers must exist, a marker must
                // be selected (index not -1), and the list must be non-empty.
                if (LocationHelper.getMarkers() != null && markerIndex != -1 && !LocationHelper.getMarkers().isEmpty()) {
                    LocationHelper.getMarkers().get(markerIndex).showInfoWindow();
                    if (icon != null) {
                        LocationHelper.getMarkers().get(markerIndex).setIcon(icon);
                    }
                }
            }
        }
    };

    /**
     * Lifts the blur overlay once the pin is unlocked. When fine location is granted but both the
     * GPS and network providers are off, it prompts to enable location.
     */
    private BroadcastReceiver pinUnlockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            blurredMap.setVisibility(View.GONE);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager =
                        (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Example: GPS off, network off and no dialog open lead to a prompt; if either
                // provider is on, or a prompt already exists, nothing is shown.
                if (!networkEnabled && !gpsEnabled && locationDialog == null) {
                    showLocationDialog();
                }
            }
        }
    };

    public LocationsFragment() {

    }

    /**
     * Resolves per-client settings, preferring the logged-in user over stored preferences. It
     * restores the saved device location and camera, builds the Play services client that
     * onViewCreated connects, and starts the display-mood load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Example: with no current user and no stored "location_time_gap", the value becomes 60.
        LOCATION_TIME_GAP = AppHelper.getCurrentUser() == null ? preferences.getInt("location_time_gap", 60) :
                AppHelper.getCurrentUser().getLocation_time_gap();
        // These keys are written by onSaveInstanceState, and only when the map existed at save
        // time, so either value may be null here.
        if (savedInstanceState != null) {
            mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
        }
        dbHandler = DatabaseHandler.getInstance(getActivity());
        clientId = AppHelper.getCurrentUser() == null ? preferences.getInt("client_id", 0) :
                AppHelper.getCurrentUser().getId();
        // Only connection callbacks are registered on this builder. onConnected is where the map
        // fragment is asked for its map, so the map appears only after connect() succeeds.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        simpleDateFormat = new SimpleDateFormat("EEEE MMM dd, yyyy");
        locations = new ArrayList<>();
        // This value is replaced with the current time in onCreateView, which runs after onCreate.
        displayedDate = AppHelper.getCurrentDate();
        notToday = false;
        // The location prompt is skipped while a "PinUnlockDialog" fragment is present; in that
        // case pinUnlockedReceiver repeats this check after unlock.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                getFragmentManager().findFragmentByTag("PinUnlockDialog") == null) {
            LocationManager locationManager =
                    (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!networkEnabled && !gpsEnabled && locationDialog == null) {
                showLocationDialog();
            }
        }
        // Runs in the background and reports to onDisplayMoodsLoaded; mood marker images cannot be
        // resolved until it finishes.
        new LoadDisplayMoodsTask(dbHandler, this).execute();
    }

    /**
     * Receivers are registered on every resume and unregistered only in onDestroy, whose
     * IllegalArgumentException catch covers a receiver that is not registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(locationSavedReceiver,
                new IntentFilter("location_saved"));
        getActivity().registerReceiver(pinUnlockedReceiver,
                new IntentFilter("com.solvitra.solvitra.pinUnlocked"));
        // A NullPointerException from changeBackground is printed rather than allowed to stop the
        // resume.
        try {
            LocationHelper.changeBackground(getActivity(), getView());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any open location prompt and covers the map with the blurred snapshot until the
     * pin-unlock broadcast hides it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(locationDialog != null) {
            locationDialog.dismiss();
        }
        blurredMap.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its old parent before a new layout is
        // inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // If inflation throws InflateException, view keeps its previous value, which is null on
        // the first call.
        try {
            view = inflater.inflate(R.layout.fragment_locations, container, false);
        } catch (InflateException e) {

        }
        LocationHelper.changeBackground(getActivity(), view);
        // Opening the screen always starts on the current time, and that value is published
        // through AppHelper. The header tap and the arrow notToday checks compare against it
        // later.
        displayedDate = new Date();
        AppHelper.setCurrentDate(displayedDate);
        return view;
    }

    /**
     * Connects Play services, which leads to the map request, and wires the date controls. It then
     * starts the first load for displayedDate and attaches the list and its row-tap handling.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGoogleApiClient.connect();

        // Shared by the program-day and date views: tapping either one returns to AppHelper's
        // current date, or to now if that is null, and clears notToday.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayedDate = AppHelper.getCurrentDate() == null ? new Date() : AppHelper.getCurrentDate();
                notToday = false;
                loadLocations(displayedDate);
            }
        };

        blurredMap = (ImageView) view.findViewById(R.id.blurredMap);
        programDay = (TextView) view.findViewById(R.id.solviTraDays);
        programDay.setTypeface(null, Typeface.BOLD);
        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
        programDay.setOnClickListener(listener);
        currentDateView = (TextView) view.findViewById(R.id.currentDate);
        currentDateView.setText(simpleDateFormat.format(displayedDate));
        currentDateView.setOnClickListener(listener);
        previousDateButton = (ImageButton) view.findViewById(R.id.previousDateButton);
        nextDateButton = (ImageButton) view.findViewById(R.id.nextDateButton);
        // Moves forward one calendar day. Because notToday compares "yyyy-MM-dd" strings, stepping
        // from yesterday back to today sets it to false whatever the time of day.
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(displayedDate);
                c.add(Calendar.DATE, 1);
                displayedDate = c.getTime();
                notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
                loadLocations(displayedDate);
            }
        });
        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(displayedDate);
                c.add(Calendar.DATE, -1);
                displayedDate = c.getTime();
                notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
                loadLocations(displayedDate);
            }
        });
        // The first load starts before the adapter below exists; onLocationsLoaded checks adapter
        // for null before using it.
        loadLocations(displayedDate);
        // The row-click handler reads this list by row position to find which item was tapped.
        final List<JourneyItem> items = new ArrayList<>();
        adapter = new LocationsListAdapter(getActivity().getApplicationContext(), R.layout.support_simple_spinner_dropdown_item, items);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.locationProgressBar);
        locationsListView = (ListView) view.findViewById(R.id.locationsListView);
        locationsListView.setAdapter(adapter);
        // Highlights the tapped row and, once the map exists, the matching marker. A place row is
        // matched by position, title and address; a mood row is first resolved to its
        // LocationModel, and a mood whose location id is not in locations is ignored.
        locationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.positionSelected(position);
                if (mMap != null) {
                    if (items.get(position).getType() == TYPE_LOCATION) {
                        selectLocationItem(items.get(position).getLocation());
                    } else if (items.get(position).getType() == TYPE_MOOD) {
                        int moodType = items.get(position).getMood().getType();
                        LocationModel location = findLocation(items.get(position).getMood().getLocationId());
                        if (location != null) {
                            selectMoodItem(moodType, location);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts the locations by date and merges consecutive entries of the same place into single grouped
     * locations, ordered by departure time, latest first.
     *
     * @param locations List of locations that need to be grouped
     * @return A grouped list of locations
     */
    private List<Locations> groupLocations(List<LocationModel> locations) {
        // Groups are built in three passes: sort the raw entries, split them into runs, then
        // summarise each run as one Locations and sort those by departure.
        List<Locations> groupedList = new ArrayList<>();
        // Sorts the caller's list in place, oldest first, at minute precision; entries whose dates
        // fail to parse compare as equal.
        Collections.sort(locations, new Comparator<LocationModel>() {
            @Override
            public int compare(LocationModel lhs, LocationModel rhs) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm");

                try {
                    return dateFormat.parse(lhs.getDate()).compareTo(dateFormat.parse(rhs.getDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        List<List<LocationModel>> locationModelList = new ArrayList<>();
        for(LocationModel location : locations) {
            if(locationModelList.isEmpty()) {
                List<LocationModel> locationModels = new ArrayList<>();
                locationModels.add(location);
                locationModelList.add(locationModels);
            } else {
                try {
                    List<LocationModel> sortedList = locationModelList.get(locationModelList.size() - 1);
                    LocationModel sorted = sortedList.get(sortedList.size() - 1);
                    long difference = LocationHelper.getDiffInMinutes(sorted, location);
                    int gapComparison = Long.compare(difference, LOCATION_TIME_GAP);
                    LocationModel groupStart = locationModelList.get(locationModelList.size() - 1).get(0);
                    // Each incoming entry is compared with the first entry of the newest group. A
                    // new group starts only when all of these hold: the ids differ, at least one
                    // side has an address, the name or address differs, and the time of day
                    // differs. Example: the same name and address at a later minute joins the
                    // current group, and a different place logged at the exact same "H:mm" also
                    // joins it.
                    if (groupStart.getId() != location.getId()
                            && (groupStart.getAddress() != null || location.getAddress() != null)
                            && (!Objects.equals(groupStart.getName(), location.getName()) || groupStart.getAddress() == null
                            || !groupStart.getAddress().equals(location.getAddress()))
                            && !groupStart.getDate().split("\\s+")[1].equals(location.getDate().split("\\s+")[1])) {
                        List<LocationModel> newList = new ArrayList<>();
                        newList.add(location);
                        locationModelList.add(newList);
                    } else {
                        locationModelList.get(locationModelList.size() - 1).add(location);
                    }
                } catch (NullPointerException e) {
                    Log.d("There was an issue", "grouping locations");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }


        // Each run is sorted oldest first before it is summarised, so index 0 is the arrival entry
        // and the last index is the departure entry.
        for(List<LocationModel> list : locationModelList) {
            Collections.sort(list, new Comparator<LocationModel>() {
                @Override
                public int compare(LocationModel lhs, LocationModel rhs) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm");

                    try {
                        return dateFormat.parse(lhs.getDate()).compareTo(dateFormat.parse(rhs.getDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            // The first argument is a fresh random int. The id, coordinates and types come from
            // the first entry, while the full date, name and address come from the last. Arrival
            // and departure are the time parts after the space in the first and last entries'
            // dates.
            groupedList.add(new Locations(
                    new Random().nextInt(),
                    list.get(0).getId(),
                    list.get(list.size() - 1).getDate(),
                    list.get(0).getLatitude(),
                    list.get(0).getLongitude(),
                    list.get(list.size() - 1).getName(),
                    list.get(0).getTypes(),
                    list.get(list.size() - 1).getAddress(),
                    list.get(0).getDate().split("\\s+")[1],
                    list.get(list.size() - 1).getDate().split("\\s+")[1]));
        }
        // Orders groups by departure time of day, latest first. Example: departures "9:05" and
        // "14:30" put the 14:30 group first. Only "H:mm" is compared, so the date itself plays no
        // part here.
        Collections.sort(groupedList, new Comparator<Locations>() {
            @Override
            public int compare(Locations lhs, Locations rhs) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");

                try {
                    return dateFormat.parse(rhs.getDeparted()).compareTo(dateFormat.parse(lhs.getDeparted()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return groupedList;
    }

    /**
     * Updates the arrow states, the header texts and the map UI for the given day, then starts the
     * background load. The results arrive in onLocationsLoaded.
     */
    private void loadLocations(Date date) {
        // "before" means the day is at or before program start, so only "previous" is disabled;
        // "after" means the day is on or past program end, so only "next" is disabled. The 0.7
        // alpha dims whichever button is disabled.
        if(cantSwitchDates(date).equals("before")) {
            previousDateButton.setEnabled(false);
            previousDateButton.setAlpha(0.7f);
            nextDateButton.setEnabled(true);
            nextDateButton.setAlpha(1.0f);
        } else if(cantSwitchDates(date).equals("after")) {
            nextDateButton.setEnabled(false);
            nextDateButton.setAlpha(0.7f);
            previousDateButton.setEnabled(true);
            previousDateButton.setAlpha(1.0f);
        } else {
            nextDateButton.setEnabled(true);
            nextDateButton.setAlpha(1.0f);
            previousDateButton.setEnabled(true);
            previousDateButton.setAlpha(1.0f);
        }
        programDay.setText(AppHelper.getProgramDay(date, true, getActivity()));
        currentDateView.setText(simpleDateFormat.format(date));

        updateLocationUI();

        LocationHelper.LoadLocationsTask locationsTask = new LocationHelper.LoadLocationsTask();
        locationsTask.setDate(date);
        locationsTask.setListener(LocationsFragment.this);
        locationsTask.execute(new LocationHelper.LoadLocationParams(clientId, dbHandler));
    }

    /**
     * Turns each group into an item dated by its last entry, and each mood into an item. It sorts
     * all of them newest first with moodFormat, treating unparsable dates as equal, and redraws
     * the markers when the map is ready.
     */
    private List<JourneyItem> createJourneyItemList(List<Locations> locations, List<Mood> moods, Date date) {
        List<JourneyItem> items = new ArrayList<>();
        for (Locations location : locations) {
            items.add(new JourneyItem(location, null, location.getDate()));
        }
        if (moods != null) {
            for (Mood mood : moods) {
                items.add(new JourneyItem(null, mood, mood.getDate()));
            }
        }
        Collections.sort(items, new Comparator<JourneyItem>() {
            @Override
            public int compare(JourneyItem lhs, JourneyItem rhs) {
                try {
                    return moodFormat.parse(rhs.getDate()).compareTo(moodFormat.parse(lhs.getDate()));
                } catch (ParseException e) {
                    Log.e("PARSE", "JOURNEY ITEM ERROR");
                }
                return 0;
            }
        });
        if (mMap != null) {
            addMarkers(items);
        }
        return items;
    }

    /**
     * Removes the map fragment from the fragment manager as the view goes away, except while the
     * activity is finishing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment f = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        if (f != null && !getActivity().isFinishing()) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    /**
     * Closes the shared DatabaseHandler and drops both receivers registered in onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHandler.close();
        try {
            getActivity().unregisterReceiver(locationSavedReceiver);
            getActivity().unregisterReceiver(pinUnlockedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera position and last location are saved only when the map exists; onCreate reads
     * them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
            outState.putParcelable(KEY_LOCATION, mLastKnownLocation);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Finds the map fragment in the parent manager below Lollipop and in the child manager
     * otherwise. getMapAsync then calls onMapReady.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        MapFragment mapFragment;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        } else {
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Play services connection suspended");
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(final GoogleMap mMap) {

        // Once the map is stored, createJourneyItemList starts drawing markers on every rebuild.
        this.mMap = mMap;
        Log.i(getClass().getName(), "$$ Map Ready $$");
        // Set the custom infowindow adapter
        this.mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = getActivity().getLayoutInflater()
                        .inflate(R.layout.custom_info_contents,
                                (FrameLayout) LocationsFragment.this.view.findViewById(R.id.map), false);

                TextView title = ((TextView) view.findViewById(R.id.title));
                title.setText(marker.getTitle());

                TextView snippet = ((TextView) view.findViewById(R.id.snippet));
                snippet.setText(marker.getSnippet());

                return view;
            }
        });

        // A tap on empty map hides every info window, restores the normal icons and clears both
        // the marker and row selection. The selection reset sits inside the loop, so it runs only
        // when markers exist.
        this.mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                for (final Marker marker : LocationHelper.getMarkers()) {
                    marker.hideInfoWindow();
                    resetMarkerIcon(marker);
                    markerIndex = -1;
                    adapter.positionSelected(markerIndex);
                }
            }
        });

        // Highlights the tapped marker and resets every other one, then syncs markerIndex and the
        // list row through markerRows. Returning false keeps the map's default tap behaviour of
        // centring the map and showing the info window.
        this.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                for (final Marker mapMarker : LocationHelper.getMarkers()) {
                    if (mapMarker.equals(marker)) {
                        // A zIndex of 1 marks a mood marker. Its tag holds the mood type as text,
                        // which findMood turns into the pin image URL, and that image is loaded
                        // asynchronously before it is applied and remembered in icon.
                        if (mapMarker.getZIndex() == 1) {
                            RequestListener requestListener = new RequestListener<Bitmap>() {

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                                    icon = BitmapDescriptorFactory.fromBitmap(resource);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            };
                            LocationHelper.loadMapResource(getActivity(), findMood(Integer.valueOf(mapMarker.getTag().toString()))
                                    .getMap_pin_image_url(), requestListener);
                        } else {
                            mapMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin));
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin);
                        }
                    } else {
                        resetMarkerIcon(mapMarker);
                    }
                }
                markerIndex = LocationHelper.getMarkers().indexOf(marker);
                // Every marker added in addMarkers has an entry in markerRows, so the row lookup
                // matches the adapter position that was used when the marker was drawn.
                adapter.positionSelected(markerRows.get(marker));
                locationsListView.setSelection(markerRows.get(marker));
                return false;
            }
        });

        // Draws markers for any data that loaded before the map was ready, then applies the
        // permission-dependent UI and positions the camera.
        createJourneyItemList(groupLocations(locations), moods, new Date());
        updateLocationUI();
        getDeviceLocation();
        // Takes a snapshot of the freshly set-up map and blurs it through BlurBuilder. It becomes
        // the overlay shown while the fragment is paused.
        this.mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                Drawable drawable = BlurBuilder.INSTANCE.blur(getActivity(), bitmap, 15f);
                blurredMap.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Asks for fine location if it is not yet granted, and onRequestPermissionsResult calls back
     * here afterwards. The camera is placed by priority: restored camera first, then the last
     * fused location at zoom 15, then the default location with the my-location button off.
     */
    private void getDeviceLocation() {
        /*
         * Request location permission, so that we can get the location of the
         * device.
         */
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ExtensionsKt.requestPermission(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        // Get the current location of the device and set the position of the map.
        if (mLocationPermissionGranted) {
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        }

        if (mCameraPosition != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        } else if (mLastKnownLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
        } else {
            Log.d(TAG, "Current location is null. Using defaults.");
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Handles the result of the request for location permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The flag is cleared first, so any other request code, or a cancelled request with empty
        // results, leaves location treated as denied before the camera and UI are refreshed.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        getDeviceLocation();
        updateLocationUI();
    }

    /**
     * Clears the map and row index, then rebuilds the markers from the sorted items. Place markers
     * are added immediately with zIndex 0 and join the polyline in item order. Mood markers are
     * added only when their dot image finishes loading, and their points are appended then, so any
     * that arrive after drawPolyline has run are missing from the drawn line. LocationHelper
     * receives the markers list before those late mood markers are appended.
     */
    private void addMarkers(List<JourneyItem> items) {
        mMap.clear();
        markerRows.clear();
        final List<LatLng> polylinePoints = new ArrayList<>();
        final List<Marker> markers = new ArrayList<>();
        final List<LatLng> duplicateLatLngs = new ArrayList<>();
        for (JourneyItem item : items) {
            // The row is the item's position in the sorted list, which is the same order the
            // adapter shows.
            final int row = items.indexOf(item);
            if (item.getType() == TYPE_LOCATION) {
                Locations location = item.getLocation();
                if(location.hasCoordinates()) {
                    final MarkerOptions markerOptions = new MarkerOptions()
                            .title(location.getName())
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .snippet(location.getTypeString().equals("") ? location.getAddress() :
                                    location.getAddress() + "\n" + location.getTypeString())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker))
                            .zIndex(0f);
                    polylinePoints.add(markerOptions.getPosition());
                    Marker marker = mMap.addMarker(markerOptions);
                    markers.add(marker);
                    markerRows.put(marker, row);
                }
            } else if (item.getType() == TYPE_MOOD) {
                final Mood mood = item.getMood();
                LocationModel location = findLocation(mood.getLocationId());
                if (location != null) {
                    if(location.hasCoordinates()) {
                        final MarkerOptions markerOptions = new MarkerOptions()
                                .title(location.getName())
                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                .snippet(location.getTypeString().equals("") ? location.getAddress() :
                                        location.getAddress() + "\n" + location.getTypeString())
                                .zIndex(1f);
                        RequestListener requestListener = new RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource));
                                polylinePoints.add(markerOptions.getPosition());
                                // Only the first mood to finish loading at a given position gets a
                                // marker. Every mood's point is still added to the polyline.
                                // Example: two moods at the same place give one marker and two
                                // polyline points.
                                if (!duplicateLatLngs.contains(markerOptions.getPosition())) {
                                    final Marker marker = mMap.addMarker(markerOptions);
                                    // The tag stores the mood type, which the click, selection and
                                    // reset code parse back to look up images.
                                    marker.setTag(String.valueOf(mood.getType()));
                                    markers.add(marker);
                                    markerRows.put(marker, row);
                                }
                                duplicateLatLngs.add(markerOptions.getPosition());
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }
                        };
                        LocationHelper.loadMapResource(getActivity(), findMood(mood.getType())
                                .getMap_dot_image_url(), requestListener);
                    }
                }
            }
        }
        LocationHelper.setMarkers(markers);
        drawPolyline(polylinePoints);
    }

    /**
     * Draws one blue line through the points in the order they were added. Below Android M the
     * colour is read through the application context instead of the activity.
     */
    private void drawPolyline(List<LatLng> polylinePoints) {
        PolylineOptions polyLineOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            polyLineOptions = new PolylineOptions()
                    .addAll(polylinePoints)
                    .color(ContextCompat.getColor(getActivity(), R.color.app_blue));
        } else {
            polyLineOptions = new PolylineOptions()
                    .addAll(polylinePoints)
                    .color(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.app_blue));
        }
        mMap.addPolyline(polyLineOptions);
    }

    /**
     * Updates the map's UI settings based on whether the user has granted location permission.
     */
    private void updateLocationUI() {
        // Does nothing until the map exists. Without permission it requests it and then places the
        // camera. The my-location layer is on only when today is shown and permission is granted;
        // a denial also clears the last known location.
        if (mMap == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ExtensionsKt.requestPermission(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            getDeviceLocation();
        }
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (!notToday) {
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mLastKnownLocation = null;
            }
        } else {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 310 is the request code used by showLocationDialog for the location-settings screen. The
        // camera is refreshed only when both the GPS and network providers are now enabled.
        if (requestCode == 310) {
            LocationManager locationManager =
                    (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (networkEnabled && gpsEnabled) {
                getDeviceLocation();
            }
        }
    }

    /**
     * Centres the map on the mood's location at the current zoom. Among mood markers, the one at
     * the same position whose tag matches moodType gets the pin image, its info window and
     * markerIndex once the image loads; every other marker is reset. Locations without coordinates
     * are ignored.
     */
    private void selectMoodItem(final int moodType, final LocationModel locationModel) {
        Double latitude = locationModel.getLatitude();
        Double longitude = locationModel.getLongitude();
        if(locationModel.hasCoordinates()) {
            LatLng latLng = new LatLng(latitude, longitude);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));

            preferences.getString(MARKER_KEY, "");
            if (LocationHelper.getMarkers() != null) {
                for (final Marker marker : LocationHelper.getMarkers()) {
                    if (marker.getZIndex() == 1) {
                        if (marker.getPosition().equals(latLng) && marker.getTag().toString().equals(String.valueOf(moodType))) {
                            RequestListener requestListener = new RequestListener<Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                                    marker.showInfoWindow();
                                    icon = BitmapDescriptorFactory.fromBitmap(resource);
                                    markerIndex = LocationHelper.getMarkers().indexOf(marker);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            };
                            LocationHelper.loadMapResource(getActivity(), findMood(moodType)
                                    .getMap_pin_image_url(), requestListener);
                        } else {
                            resetMarkerIcon(marker);
                        }
                    } else {
                        resetMarkerIcon(marker);
                    }
                }
            }
        }
    }

    /**
     * Centres the map on the place at the current zoom, then highlights the zIndex 0 marker whose
     * position, title and first snippet line all match, and resets the others. If the place has a
     * null address, no marker matches, because equals(null) is false.
     */
    private void selectLocationItem(Locations selectedLocation) {
        String name = selectedLocation.getName();
        String address = selectedLocation.getAddress();
        Double latitude = selectedLocation.getLatitude();
        Double longitude = selectedLocation.getLongitude();

        if (LocationHelper.getMarkers() != null && selectedLocation.hasCoordinates()) {
            LatLng latlng = new LatLng(latitude, longitude);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, mMap.getCameraPosition().zoom));

            for (final Marker marker : LocationHelper.getMarkers()) {
                if (marker.getZIndex() == 0) {
                    if (marker.getPosition().equals(latlng) && marker.getTitle().equals(name)
                            && marker.getSnippet() != null && marker.getSnippet().split("\n")[0].equals(address)) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin));
                        marker.showInfoWindow();
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin);
                        markerIndex = LocationHelper.getMarkers().indexOf(marker);
                    } else {
                        resetMarkerIcon(marker);
                    }
                } else {
                    resetMarkerIcon(marker);
                }
            }
        }
    }

    /**
     * Builds the prompt 750 ms later on a Handler bound to the calling thread. locationDialog is
     * therefore assigned only when the runnable runs. "Enable" opens the system location settings
     * with request code 310, which onActivityResult handles.
     */
    private void showLocationDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(R.string.msg_location_disabled);
                alert.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(settings, 310);
                        locationDialog = null;
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationDialog = null;
                    }
                });
                locationDialog = alert.show();
            }
        }, 750);
    }


    /**
     * Returns "before", "after" or an empty string for the arrow logic in loadLocations. Both
     * bounds are cut at "T", so full timestamps parse as days at midnight. Example: on the start
     * day, one day earlier falls before the start, so "before"; any time on the end day is after
     * its midnight, so "after". A parse failure returns the empty string, which leaves both arrows
     * enabled.
     */
    private String cantSwitchDates(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String end = AppHelper.getCurrentUser() == null ? preferences.getString("program_end",
                    "") : AppHelper.getCurrentUser().getProgram_end();
            String start = AppHelper.getCurrentUser() == null ? preferences.getString("program_start",
                    "") : AppHelper.getCurrentUser().getProgram_start();
            Date programEnd = format.parse(end.split("T")[0]);
            Date programStart = format.parse(start.split("T")[0]);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DATE, -1); //-1 days
            if(c.getTime().before(programStart)) {
                return "before";
            } else if(date.after(programEnd)) {
                return "after";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Restores the resting icon. Mood markers reload their dot image from the tag's mood type, and
     * a NullPointerException from a missing tag or unmatched display mood is only printed. Place
     * markers go back to location_marker.
     */
    private void resetMarkerIcon(final Marker marker) {
        if (marker.getZIndex() == 1) {
            try {
                RequestListener requestListener = new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                };
                LocationHelper.loadMapResource(getActivity(), findMood(Integer.valueOf(marker.getTag().toString()))
                        .getMap_dot_image_url(), requestListener);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        }
    }

    /**
     * Keeps the raw results for later lookups and rebuilds the items, which also redraws the
     * markers when the map exists. It then clears any selection, pushes the items to the adapter
     * and hides the spinner.
     */
    @Override
    public void onLocationsLoaded(List<LocationModel> locations, List<Mood> moods, Date date) {
        Log.i(getClass().getName(), "$$ Locations Loaded $$");
        this.locations = locations;
        this.moods = moods;
        List<JourneyItem> items = createJourneyItemList(groupLocations(locations), moods, date);
        if (adapter != null) {
            markerIndex = -1;
            adapter.positionSelected(markerIndex);
            adapter.loadLocations(items);
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.locationProgressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Linear search by id over the raw locations of the last load; returns null when no id
     * matches.
     */
    private LocationModel findLocation(int locationId) {
        for (LocationModel location : locations) {
            if (location.getId() == locationId) {
                return location;
            }
        }
        return null;
    }

    /**
     * Replaces the definitions used by findMood. The list is not reloaded after this first
     * delivery.
     */
    @Override
    public void onDisplayMoodsLoaded(List<DisplayMood> moods) {
        this.displayMoods = moods;
    }

    /**
     * Callers pass a mood type, so display mood ids are matched against mood types here. Returns
     * null when nothing matches, which callers that dereference the result without a check cannot
     * handle.
     */
    private DisplayMood findMood(int id) {
        for (DisplayMood mood : displayMoods) {
            if (mood.getId() == id) {
                return mood;
            }
        }
        return null;
    }

    /**
     * A static nested class, so it reaches the fragment only through the listener it is given. It
     * reads display moods off the main thread and delivers them in onPostExecute, which AsyncTask
     * runs on the main thread.
     */
    private static class LoadDisplayMoodsTask extends AsyncTask<Void, Void, List<DisplayMood>> {

        private DatabaseHandler dbHandler;
        private LoadLocationsListener listener;

        public LoadDisplayMoodsTask(DatabaseHandler dbHandler, LoadLocationsListener listener) {
            this.dbHandler = dbHandler;
            this.listener = listener;
        }

        @Override
        protected List<DisplayMood> doInBackground(Void... params) {
            return dbHandler.getDisplayMoods();
        }

        @Override
        protected void onPostExecute(List<DisplayMood> moods) {
            super.onPostExecute(moods);
            listener.onDisplayMoodsLoaded(moods);
        }
    }
}
