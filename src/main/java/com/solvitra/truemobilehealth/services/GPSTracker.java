/*
 * A started service that asks every enabled provider except the passive one for updates and passes
 * each fix to record. record builds a LocationModel, names it from the likeliest nearby place,
 * posts it through the tenant API and, by the outcome, stores it in DatabaseHandler as an
 * ordinary, failed or offline location. The only state is locationManager, which marks following
 * as begun and lets onDestroy remove the updates.
 */
package com.solvitra.truemobilehealth.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.Places;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.journey.Locations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows the device location every location_interval minutes once it has moved
 * minimum_movement metres, stores each new place and posts it to the server.
 */
public class GPSTracker extends Service implements LocationListener {
    /**
     * Set only after updates were requested without a permission error; non-null means later start
     * commands change nothing.
     */
    private LocationManager locationManager;

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // No following before sign-in: an empty auth_token leaves the service idle until a later
        // start finds one.
        if (locationManager == null && !preferences.getString("auth_token", "").isEmpty()) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The preference is in minutes: the default 15 gives 15 * 60000 = 900000 ms between
            // updates, and the default 30 metres is the least movement.
            long interval = preferences.getInt("location_interval", 15) * 60000L;
            float movement = preferences.getInt("minimum_movement", 30);
            try {
                for (String provider : manager.getProviders(true)) {
                    // The passive provider hears the other providers' fixes again.
                    if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                    manager.requestLocationUpdates(provider, interval, movement, this);
                }
                // Kept once following started, so a start without the permission is tried again.
                locationManager = manager;
            } catch (SecurityException e) {
                Log.d("GPSTracker", "No location permission");
            }
        }
        // Asks the system to recreate the service after it is killed, so following can resume once
        // a start finds the token and permission.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix from any provider is recorded the same way.
        record(this, location);
    }

    /**
     * Names the place of a device location (the likeliest place, when at least minimum_likelihood
     * percent likely), posts it to the server and stores it for the journey.
     */
    public static void record(final Context context, Location location) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", MODE_PRIVATE);
        // The hour has no leading zero, as in 9:05, matching the date format LocationModel reads
        // back.
        final String date = new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date(location.getTime()));
        // Starts as Unknown with an empty address, a random local id and server id 0; the server's
        // reply fills in the id.
        final LocationModel model = new LocationModel(new Random().nextInt(), 0, preferences.getInt("client_id", 0),
                "Unknown", location.getLatitude(), location.getLongitude(), "", date);
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Places.PLACE_DETECTION_API).build();
        for (PlaceLikelihood likely : Places.PlaceDetectionApi.getCurrentPlace(client)) {
            // Only the first entry is examined, because the break ends the loop whether it passed
            // or not; a likelihood of 0.45 gives 45, which meets the default 40, while 0.3 leaves
            // the place Unknown.
            if (likely.getLikelihood() * 100 >= preferences.getInt("minimum_likelihood", 40)) {
                model.setName(likely.getPlace().getName().toString());
                model.setAddress(likely.getPlace().getAddress().toString());
                String[] types = new String[likely.getPlace().getPlaceTypes().size()];
                for (int i = 0; i < types.length; i++) types[i] = String.valueOf(likely.getPlace().getPlaceTypes().get(i));
                model.setTypes(types);
            }
            break;
        }
        MainApplication.tenantApi.postLocation(preferences.getString("auth_token", ""), date,
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                model.getName(), model.getAddress(), model.getTypes()).enqueue(new Callback<Locations>() {
            @Override
            public void onResponse(Call<Locations> call, Response<Locations> response) {
                // On success the server's id, name and address replace the local ones, and its
                // types do too unless absent.
                if (response.isSuccessful() && response.body() != null) {
                    model.setId(response.body().getId());
                    model.setName(response.body().getName());
                    model.setAddress(response.body().getAddress());
                    if (response.body().getTypes() != null) model.setTypes(response.body().getTypes());
                    DatabaseHandler.getInstance(context).addLocation(model);
                } else {
                    // A reply that is not a success, or has no body, keeps the model as a failed
                    // location.
                    DatabaseHandler.getInstance(context).addFailedLocation(model);
                }
            }

            @Override
            public void onFailure(Call<Locations> call, Throwable t) {
                // No reply at all, as when the network is down, stores it as an offline location
                // instead.
                DatabaseHandler.getInstance(context).addOfflineLocation(model);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
