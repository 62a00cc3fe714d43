/*
 * Holds one activity as loaded for the list: its id, title, weekly and daily required counts,
 * owning client id, a date string and its progress entries. Only getIsWeekly derives a value;
 * every other method reads or writes one field.
 */
package com.solvitra.truemobilehealth.activities;

import java.util.List;

public class ActivityModel {

    int id, weekly_req, daily_req, client_id;
    String title, date;
    List<ActivityProgress> progresses;
    /**
     * Not set by the constructor, so null until setProgress_ids is called.
     */
    List<Integer> progress_ids;
    boolean isWeekly;

    public ActivityModel(int id, String title, int weekly_req, int daily_req, int client_id, String date, List<ActivityProgress> progresses) {
        this.id = id;
        this.title = title;
        this.weekly_req = weekly_req;
        this.daily_req = daily_req;
        this.client_id = client_id;
        this.date = date;
        this.progresses = progresses;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<Integer> getProgress_ids() {
        return progress_ids;
    }

    public void setProgress_ids(List<Integer> progress_ids) {
        this.progress_ids = progress_ids;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeekly_req() {
        return weekly_req;
    }

    public void setWeekly_req(int weekly_req) {
        this.weekly_req = weekly_req;
    }

    public int getDaily_req() {
        return daily_req;
    }

    public void setDaily_req(int daily_req) {
        this.daily_req = daily_req;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public List<ActivityProgress> getProgresses() {
        return progresses;
    }

    public void setProgresses(List<ActivityProgress> progresses) {
        this.progresses = progresses;
    }

    /**
     * Appends to the list given to the constructor or setter; when that list is null this throws
     * NullPointerException.
     */
    public void addProgress(ActivityProgress progress) {
        progresses.add(progress);
    }

    /**
     * A zero daily requirement marks it weekly, then a zero weekly requirement marks it not
     * weekly, so both zero gives false; with both nonzero the last stored value, initially false,
     * comes back unchanged.
     */
    public boolean getIsWeekly() {
        if (daily_req == 0)
            isWeekly = true;
        if (weekly_req == 0)
            isWeekly = false;
        return isWeekly;
    }
}
