// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

/** A source of the stand-in engine: live until disposed. */
public class MediaSource {
    public enum State { LIVE, ENDED }

    private State state = State.LIVE;

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
