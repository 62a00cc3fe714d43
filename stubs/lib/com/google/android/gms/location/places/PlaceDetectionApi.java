/*
 * Stand-in for Google Play services (see ConnectionResult): names the device's place from its
 * coordinates. The places it knows are those handed to addPlace (by a run or test); each within
 * RADIUS metres of the device is likely in proportion to its nearness.
 */
package com.google.android.gms.location.places;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaceDetectionApi {
    public static final float RADIUS = 200f;
    private static final List<Place> places = new CopyOnWriteArrayList<>();

    public static void addPlace(Place place) {
        places.add(place);
    }

    /** The places around the device, most likely first. */
    public List<PlaceLikelihood> getCurrentPlace(GoogleApiClient client) {
        List<PlaceLikelihood> likely = new ArrayList<>();
        Location device = LocationServices.FusedLocationApi.getLastLocation(client);
        if (device == null) return likely;
        for (Place place : places) {
            float[] distance = new float[1];
            Location.distanceBetween(device.getLatitude(), device.getLongitude(),
                    place.getLatLng().latitude, place.getLatLng().longitude, distance);
            if (distance[0] < RADIUS) likely.add(new PlaceLikelihood(place, 1f - distance[0] / RADIUS));
        }
        Collections.sort(likely, new Comparator<PlaceLikelihood>() {
            @Override
            public int compare(PlaceLikelihood a, PlaceLikelihood b) {
                return Float.compare(b.getLikelihood(), a.getLikelihood());
            }
        });
        return likely;
    }
}
