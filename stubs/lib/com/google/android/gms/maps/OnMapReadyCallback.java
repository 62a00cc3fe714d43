/* Stand-in for Google Play services (see common.ConnectionResult). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
