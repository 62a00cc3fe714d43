/* Stand-in for Google Play services (see common.ConnectionResult): the map's controls. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
