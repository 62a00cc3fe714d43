package com.solvitra.truemobilehealth;

import com.solvitra.truemobilehealth.activities.ActivityModel;

import java.util.List;

/**
 * Receives lists loaded from the database or the server.
 */
public interface DatabaseResults {
    /**
     * Each callback gets one whole loaded list.
     */
    void onActivitiesLoaded(List<ActivityModel> activities);

    void onDisplayMoodsLoaded(List<DisplayMood> moods);
}
