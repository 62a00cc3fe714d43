/*
 * Holds a screening page's html from the reply, or null when it is absent.
 */
package com.solvitra.truemobilehealth.Screenings;

import com.google.gson.annotations.SerializedName;

public class WebIdentifierResponse {
    @SerializedName("html")
    private String html;

    public String getHtml() {
        return html;
    }
}
