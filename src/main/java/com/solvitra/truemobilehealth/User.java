/*
 * Holds the signed-in user's profile as Gson builds it from the OTP reply, with each field bound
 * to the JSON key in its SerializedName annotation. Dates stay as strings, and the verification
 * screen rewrites them in place before copying every field into shared preferences.
 */
package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

public class User {

    /**
     * Stored as client_id in preferences; a key absent from the reply leaves 0, because Gson skips
     * missing fields.
     */
    @SerializedName("id")
    int id;
    @SerializedName("first_name")
    String first_name;
    @SerializedName("last_name")
    String last_name;
    @SerializedName("email")
    String email;
    /**
     * Passed as the first argument of the device registration call and kept under auth_token in
     * preferences.
     */
    @SerializedName("auth_token")
    String auth_token;
    /**
     * The four date strings arrive in the server's yyyy-MM-dd'T'HH:mm:ss.SSS form and are
     * rewritten after parsing, or left raw when parsing fails.
     */
    @SerializedName("sober_date")
    String sober_date;
    @SerializedName("birthdate")
    String birthdate;
    @SerializedName("program_start")
    String program_start;
    @SerializedName("program_end")
    String program_end;
    /**
     * The five ints are copied to preferences under their own JSON names; a key missing from the
     * reply reads as 0.
     */
    @SerializedName("program_length")
    int program_length;
    @SerializedName("location_interval")
    int location_interval;
    @SerializedName("location_time_gap")
    int location_time_gap;
    @SerializedName("minimum_likelihood")
    int minimum_likelihood;
    @SerializedName("minimum_movement")
    int minimum_movement;

    /**
     * Arguments are positional, and neighbours often share a type, e.g. the eight Strings after
     * id, so swapping two of them compiles without warning.
     */
    public User(int id, String first_name, String last_name, String email, String auth_token, String sober_date, String birthdate, String program_start, String program_end, int program_length, int location_interval, int location_time_gap, int minimum_likelihood, int minimum_movement) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.auth_token = auth_token;
        this.sober_date = sober_date;
        this.birthdate = birthdate;
        this.program_start = program_start;
        this.program_end = program_end;
        this.program_length = program_length;
        this.location_interval = location_interval;
        this.location_time_gap = location_time_gap;
        this.minimum_likelihood = minimum_likelihood;
        this.minimum_movement = minimum_movement;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getSober_date() {
        return sober_date;
    }

    public void setSober_date(String sober_date) {
        this.sober_date = sober_date;
    }

    public String getBirthdate() {
        return birthdate;
    }

    /**
     * Can receive the fixed fallback birthdate when the reply has none, so values here are not
     * always in the server pattern.
     */
    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getProgram_start() {
        return program_start;
    }

    public void setProgram_start(String program_start) {
        this.program_start = program_start;
    }

    public String getProgram_end() {
        return program_end;
    }

    public void setProgram_end(String program_end) {
        this.program_end = program_end;
    }

    public int getProgram_length() {
        return program_length;
    }

    public void setProgram_length(int program_length) {
        this.program_length = program_length;
    }

    public int getLocation_interval() {
        return location_interval;
    }

    public void setLocation_interval(int location_interval) {
        this.location_interval = location_interval;
    }

    public int getLocation_time_gap() {
        return location_time_gap;
    }

    public void setLocation_time_gap(int location_time_gap) {
        this.location_time_gap = location_time_gap;
    }

    public int getMinimum_likelihood() {
        return minimum_likelihood;
    }

    public void setMinimum_likelihood(int minimum_likelihood) {
        this.minimum_likelihood = minimum_likelihood;
    }

    public int getMinimum_movement() {
        return minimum_movement;
    }

    public void setMinimum_movement(int minimum_movement) {
        this.minimum_movement = minimum_movement;
    }

    /**
     * Joins the names with one space and does not check for null or empty parts, e.g. "Ana" and
     * null give "Ana null", and "" and "Lee" give " Lee".
     */
    public String getFullName() {
        return first_name + " " + last_name;
    }

}
