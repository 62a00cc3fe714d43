package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to POST scheduled_calls: the address where the call is joined.
 */
public class scheduled_callsResponse {
    /**
     * Null when the reply lacks host_join_url; check it before opening.
     */
    @SerializedName("host_join_url")
    private String hostJoinUrl;

    public String getHostJoinUrl() {
        return hostJoinUrl;
    }
}
