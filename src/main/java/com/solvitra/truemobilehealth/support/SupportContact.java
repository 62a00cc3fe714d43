/*
 * Holds one support-network entry as mapped from JSON by Gson, the field names following the
 * serialized keys. Besides plain getters it builds a display name and decides, against the
 * coach_term value in the settings preferences, whether the entry counts as the coach.
 */
package com.solvitra.truemobilehealth.support;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.solvitra.truemobilehealth.ExtensionsKt;

/**
 * A member of the user's support network (coach, family, sponsor...).
 */
public class SupportContact {
    @SerializedName("id")
    private int id;
    @SerializedName("first_name")
    private String first_name;
    @SerializedName("last_name")
    private String last_name;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("category")
    private String category;
    @SerializedName("order")
    private int order;
    @SerializedName("twilio_number")
    private String twilio_number;

    /**
     * Stores the values as given, with no checks or defaults.
     */
    public SupportContact(int id, String first_name, String last_name, String phone, String email, String category, int order, String twilio_number) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone = phone;
        this.email = email;
        this.category = category;
        this.order = order;
        this.twilio_number = twilio_number;
    }

    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCategory() {
        return category;
    }

    public int getOrder() {
        return order;
    }

    public String getTwilio_number() {
        return twilio_number;
    }

    public String getFullName() {
        // A null part appears as the word null, and an empty last name leaves a trailing space.
        return first_name + " " + last_name;
    }

    /**
     * The coach is the contact in the "coach" category, or in the category the tenant calls its
     * coaches (setting coach_term).
     */
    public boolean isCoach(Context context) {
        String coachTerm = ExtensionsKt.getSettingsPrefs(context).getString("coach_term", "");
        // A null category matches neither test, and an empty coach_term is skipped so it never
        // matches; with coach_term Mentor, a category of MENTOR counts as coach, as does Coach in
        // any letter case.
        return "coach".equalsIgnoreCase(category) || (!coachTerm.isEmpty() && coachTerm.equalsIgnoreCase(category));
    }
}
