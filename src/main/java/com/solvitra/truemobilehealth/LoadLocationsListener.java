package com.solvitra.truemobilehealth;

import com.solvitra.truemobilehealth.journey.LocationModel;

import java.util.Date;
import java.util.List;

/**
 * Receives a day's journey and the mood catalog loaded from the database.
 */
public interface LoadLocationsListener {
    /**
     * date is the day the lists were loaded for.
     */
    void onLocationsLoaded(List<LocationModel> locations, List<Mood> moods, Date date);

    void onDisplayMoodsLoaded(List<DisplayMood> moods);
}
