/*
 * Holds one recorded progress entry: its id, the activity and client it belongs to, its creation
 * timestamp string and an optional day key used for local date lookups.
 */
package com.solvitra.truemobilehealth.activities;

import android.support.annotation.Nullable;

public class ActivityProgress {

    int id, activity_id, client_id;
    String client_created_at;
    /**
     * Nullable day key; the adapter fills it from its yyyy-MM-dd format and copies it onto server
     * replies before storing them.
     */
    String dbDate;

    public ActivityProgress(int id, int activity_id, int client_id, String client_created_at, @Nullable String dbDate) {
        this.id = id;
        this.activity_id = activity_id;
        this.client_id = client_id;
        this.client_created_at = client_created_at;
        this.dbDate = dbDate;
    }

    /**
     * Leaves every field at its default, zero ids and null strings.
     */
    public ActivityProgress() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(int activity_id) {
        this.activity_id = activity_id;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public String getClient_created_at() {
        return client_created_at;
    }

    public void setClient_created_at(String client_created_at) {
        this.client_created_at = client_created_at;
    }

    @Nullable
    public String getDbDate() {
        return dbDate;
    }

    public void setDbDate(@Nullable String dbDate) {
        this.dbDate = dbDate;
    }


}
