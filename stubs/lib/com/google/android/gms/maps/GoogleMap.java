/*
 * Stand-in for Google Play services (see common.ConnectionResult): a map that keeps the markers,
 * lines, camera and info window it is given and draws them plainly (points on a flat projection
 * around the camera), and answers taps on its view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float TAP_RADIUS = 24f;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag: no location dot is drawn and no location permission is checked,
     * whereas Play services throws without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Draws and calls back before returning; Play services delivers the snapshot asynchronously.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    /** Where a point shows on the view: pixels per degree double with each zoom level. */
    public PointF toScreen(LatLng point) {
        // Scales degrees linearly on both axes, not in Google Maps' Mercator projection, so
        // north-south spacing drifts away from the equator; at zoom 2 the scale is 256·4/360 ≈
        // 2.84 px per degree, so a point 10° east of the target lands about 28 px right of centre.
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        return new PointF((float) (view.getWidth() / 2f + (point.longitude - camera.target.longitude) * scale),
                (float) (view.getHeight() / 2f - (point.latitude - camera.target.latitude) * scale));
    }

    private LatLng fromScreen(float x, float y) {
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        return new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) / scale,
                camera.target.longitude + (x - view.getWidth() / 2f) / scale);
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (PolylineOptions line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(6f);
                for (int i = 1; i < line.getPoints().size(); i++) {
                    PointF a = toScreen(line.getPoints().get(i - 1));
                    PointF b = toScreen(line.getPoints().get(i));
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
            // Drawn in insertion order; zIndex plays no part here.
            for (Marker marker : markers) {
                PointF p = toScreen(marker.getPosition());
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
                if (icon != null) {
                    canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y, 12f, paint);
                }
                if (marker.isInfoWindowShown()) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(28f);
                    canvas.drawText(String.valueOf(marker.getTitle()), p.x + 16f, p.y - 16f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            for (Marker marker : markers) {
                PointF p = toScreen(marker.getPosition());
                if (Math.hypot(p.x - event.getX(), p.y - event.getY()) <= TAP_RADIUS) {
                    // When the listener declines, Play services also centres the camera on the
                    // marker; this stub leaves the camera where it is.
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        // The returned view is discarded and getInfoWindow is never called; the
                        // drawn window is only the title text.
                        if (infoWindowAdapter != null) infoWindowAdapter.getInfoContents(marker);
                        marker.showInfoWindow();
                    }
                    return true;
                }
            }
            if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            return true;
        }
    }
}
