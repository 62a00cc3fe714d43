/* Stand-in for Google Play services (see ConnectionResult): a named place. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Place {
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<Integer> placeTypes;

    /**
     * Play services' Place is an interface filled from API results; here a plain constructor sets
     * it.
     */
    public Place(String name, String address, LatLng latLng, List<Integer> placeTypes) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.placeTypes = placeTypes;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }
}
