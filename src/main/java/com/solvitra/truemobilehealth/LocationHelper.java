/*
 * Keeps the map markers in one static list that any caller can read or replace, works out the
 * minutes between two stored locations, loads marker images as bitmaps through Glide, and reads
 * one day's locations and moods off the main thread. LoadLocationsTask takes a LoadLocationParams
 * as its first argument. setDate and setListener must both be called before execute:
 * doInBackground formats the date, and onPostExecute hands the results and that same date to the
 * listener.
 */
package com.solvitra.truemobilehealth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.bumptech.glide.request.RequestListener;
import com.google.android.gms.maps.model.Marker;
import com.solvitra.truemobilehealth.journey.LocationModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Helpers of the Journey tab: loading a day, the markers on the map, backgrounds and images.
 */
public class LocationHelper {
    /**
     * Null until setMarkers is first called; being static, it is shared by every caller.
     */
    private static List<Marker> markers;

    public static List<Marker> getMarkers() {
        return markers;
    }

    public static void setMarkers(List<Marker> list) {
        markers = list;
    }

    public static void changeBackground(Activity activity, View view) {
        ExtensionsKt.changeBackground(activity, view, R.id.locationsLayout);
    }

    /** Minutes from one stored location to the next. */
    public static long getDiffInMinutes(LocationModel from, LocationModel to) throws ParseException {
        // The pattern "H:mm" accepts one- or two-digit hours, so both "9:05" and "09:05" parse; a
        // date in another shape throws ParseException to the caller.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm");
        // Stored times carry whole minutes, so the division is exact; for example, 9:05 to 10:50
        // gives 6,300,000 ms, which is 105 minutes, and a later from gives a negative count.
        return (format.parse(to.getDate()).getTime() - format.parse(from.getDate()).getTime()) / 60000;
    }

    /** Loads an image for a marker; the listener gets the bitmap. */
    public static void loadMapResource(Activity activity, String url, RequestListener<Bitmap> listener) {
        // submit() loads the image without a view to show it in, so the bitmap reaches the caller
        // only through the listener.
        GlideApp.with(activity).asBitmap().load(url).listener(listener).submit();
    }

    public static class LoadLocationParams {
        final int clientId;
        final DatabaseHandler db;

        public LoadLocationParams(int clientId, DatabaseHandler db) {
            this.clientId = clientId;
            this.db = db;
        }
    }

    /** Loads the stored locations and moods of one day and hands them to the listener. */
    public static class LoadLocationsTask extends AsyncTask<LoadLocationParams, Void, Object[]> {
        private Date date;
        private LoadLocationsListener listener;

        public void setDate(Date date) {
            this.date = date;
        }

        public void setListener(LoadLocationsListener listener) {
            this.listener = listener;
        }

        @Override
        protected Object[] doInBackground(LoadLocationParams... params) {
            // A date that was never set makes format throw here.
            String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
            // Locations go at index 0 and moods at index 1, the order in which onPostExecute casts
            // them back.
            return new Object[]{params[0].db.getLocations(params[0].clientId, day), params[0].db.getMoods(day)};
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object[] result) {
            // This runs on the main thread; the listener must have been set, or this line throws.
            listener.onLocationsLoaded((List<LocationModel>) result[0], (List<Mood>) result[1], date);
        }
    }
}
