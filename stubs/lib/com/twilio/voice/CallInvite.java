/* Stand-in for Twilio's Voice SDK (see Voice.java): an incoming call, read from the push that announced it. */
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class CallInvite {
    private final Map<String, String> data;

    CallInvite(Map<String, String> data) {
        this.data = data;
    }

    public String getFrom() {
        return data.get("twi_from");
    }

    /** Answers the call, which connects at once and reports to the listener. */
    public Call accept(Context context, Call.Listener listener) {
        return new Call(data, listener, 0);
    }
}
