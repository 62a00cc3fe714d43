package com.solvitra.truemobilehealth.activities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET activities: the programme end and sober date as the server now has them, the
 * activities (changed ones when asked with updated_at) and the ids of all current activities.
 */
public class ActivityResponse {
    @SerializedName("program_end")
    private String programEnd;
    @SerializedName("sober_date")
    private String soberDate;
    @SerializedName("activities")
    private List<ActivityModel> activityModels;
    /**
     * Ids of every current activity, even when the activities list holds only the changed ones.
     */
    @SerializedName("activity_ids")
    private List<Integer> activityIds;

    public String getProgramEnd() {
        return programEnd;
    }

    public String getSoberDate() {
        return soberDate;
    }

    public List<ActivityModel> getActivityModels() {
        return activityModels;
    }

    public List<Integer> getActivityIds() {
        return activityIds;
    }

    /**
     * Leaves out program_end and sober_date.
     */
    @Override
    public String toString() {
        return "ActivityResponse{activities=" + activityModels + ", activity_ids=" + activityIds + "}";
    }
}
