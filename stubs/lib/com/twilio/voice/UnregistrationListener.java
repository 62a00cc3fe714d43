/* Stand-in for Twilio's Voice SDK (see Voice.java). */
package com.twilio.voice;

public interface UnregistrationListener {
    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException error, String accessToken, String fcmToken);
}
