/* Stand-in for Twilio's Voice SDK (see Voice.java): hears what a handled push message announces. */
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
}
