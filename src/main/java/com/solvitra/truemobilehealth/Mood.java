/*
 * Holds one mood the user recorded. Gson maps the snake_case JSON names onto the fields, and only
 * the constructor sets them, so a Mood never changes after it is made.
 */
package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

/**
 * A mood the user recorded. The date is "yyyy-MM-dd H:mm".
 */
public class Mood {
    @SerializedName("id")
    private int id;
    @SerializedName("mood_type")
    private int type;
    /**
     * Here 0 means no place: MainActivity passes 0 when today has no latest location.
     */
    @SerializedName("location_id")
    private int locationId;
    @SerializedName("date")
    private String date;

    public Mood(int id, int type, int locationId, String date) {
        this.id = id;
        this.type = type;
        this.locationId = locationId;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getDate() {
        return date;
    }
}
