package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

/**
 * A tenant as the tenant directory describes it: its display name and the host (with an optional
 * port, no scheme) that serves its API.
 */
public class TenantSerializer {
    @SerializedName("name")
    private String name;
    /**
     * Holds no scheme, so a caller must add one before using it as a base address.
     */
    @SerializedName("url")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
