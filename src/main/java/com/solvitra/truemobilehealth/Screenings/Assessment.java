/*
 * Holds one screening as the server lists it. Gson fills every field from the snake_case JSON
 * names, and there are no setters, so the values stay as received. A field missing from the JSON
 * keeps its default: null for strings and 0 for id and position.
 */
package com.solvitra.truemobilehealth.Screenings;

import com.google.gson.annotations.SerializedName;

/**
 * A screening the user can take; its page is fetched by identifier.
 */
public class Assessment {
    @SerializedName("id")
    private int id;
    /**
     * created_at and updated_at are kept as the server's raw strings; nothing here parses them
     * into dates.
     */
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("position")
    private int position;
    @SerializedName("identifier")
    private String identifier;

    public int getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPosition() {
        return position;
    }

    public String getIdentifier() {
        return identifier;
    }
}
