package com.solvitra.truemobilehealth.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an SMS code request: the token that the code is later checked against.
 */
public class OtpModel {
    /**
     * Null when the reply has no otp_token, so check it before a code is verified.
     */
    @SerializedName("otp_token")
    private String otpToken;

    public String getOtpToken() {
        return otpToken;
    }
}
