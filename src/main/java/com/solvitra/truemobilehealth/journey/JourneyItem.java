/*
 * Holds one row of the journey list, which is either a visited location or a recorded mood,
 * together with a date string.
 */
package com.solvitra.truemobilehealth.journey;

import com.solvitra.truemobilehealth.Mood;

/**
 * Class to contain location/ mood information for displaying in locations list
 */
public class JourneyItem {
    private Locations location;
    private Mood mood;
    private String date;
    private int type;

    public JourneyItem() {
    }

    public JourneyItem(Locations location, Mood mood, String date) {
        this.location = location;
        this.mood = mood;
        this.date = date;
    }

    public Locations getLocation() {
        return location;
    }

    public void setLocation(Locations location) {
        this.location = location;
    }

    public Mood getMood() {
        return mood;
    }

    public void setMood(Mood mood) {
        this.mood = mood;
    }

    /**
     * Returns 1 when the location is null and the mood is not, and 0 when the mood is null. The
     * mood check runs last, so both null gives 0. With both set, the last stored value is
     * returned, which starts at 0.
     */
    public int getType() {
        if (location == null){
            type = 1;
        }
        if (mood == null){
            type = 0;
        }
        return type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
