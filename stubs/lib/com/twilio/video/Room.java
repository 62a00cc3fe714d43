/* Stand-in for Twilio's Video SDK (see Video.java): a video room. */
package com.twilio.video;

/**
 * Unlike Twilio's SDK, this room never fails, reconnects or sees participants; its listener hears
 * only connect and disconnect.
 */
public class Room {
    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);

        void onDisconnected(Room room);
    }

    private final String name;
    private final Listener listener;
    private State state = State.CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    void connected() {
        if (state != State.CONNECTING) return;
        state = State.CONNECTED;
        listener.onConnected(this);
    }

    public String getName() {
        return name;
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
