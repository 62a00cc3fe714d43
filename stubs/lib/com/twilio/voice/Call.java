/* Stand-in for Twilio's Voice SDK (see Voice.java): a placed or answered call. */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Unlike Twilio's SDK, this call never fails, reconnects or passes through CONNECTING; a
 * main-thread timer connects it answerDelay ms later unless it was disconnected first.
 */
public class Call {
    public enum State { RINGING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onRinging(Call call);

        void onConnected(Call call);

        void onDisconnected(Call call);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params;
    private final Listener listener;
    private State state = State.RINGING;

    Call(Map<String, String> params, final Listener listener, long answerDelay) {
        this.params = params;
        this.listener = listener;
        // An answered invite (no delay) does not ring.
        if (answerDelay > 0) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRinging(Call.this);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == State.RINGING) {
                    state = State.CONNECTED;
                    listener.onConnected(Call.this);
                }
            }
        }, answerDelay);
    }

    public String getTo() {
        return params.get("to");
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        listener.onDisconnected(this);
    }
}
