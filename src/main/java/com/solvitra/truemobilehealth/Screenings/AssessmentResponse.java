/*
 * Wraps the server's list of screenings; getAssessments returns null when the reply has no
 * "assessments" key.
 */
package com.solvitra.truemobilehealth.Screenings;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssessmentResponse {
    @SerializedName("assessments")
    private List<Assessment> assessments;

    public List<Assessment> getAssessments() {
        return assessments;
    }
}
