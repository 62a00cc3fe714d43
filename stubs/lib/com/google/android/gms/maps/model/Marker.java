/* Stand-in for Google Play services (see common.ConnectionResult): a marker on the map. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable redraw;
    private final String title;
    private final String snippet;
    private final LatLng position;
    private final float zIndex;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable redraw) {
        this.title = options.title;
        this.snippet = options.snippet;
        this.position = options.position;
        this.zIndex = options.zIndex;
        this.icon = options.icon;
        this.redraw = redraw;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Other markers keep their windows shown; Play services shows at most one info window at a
     * time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        redraw.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
