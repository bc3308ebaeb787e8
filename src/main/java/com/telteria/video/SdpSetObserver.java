/*
 * Once a description has been set successfully, flushes the candidates buffered by
 * PeerConnectionObserver through conference.sendIceCandidates. Sending is tied to set success, so
 * a set failure sends nothing and leaves the candidates buffered.
 */
package com.telteria.video;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class SdpSetObserver implements SdpObserver {
    private Conference conference;

    SdpSetObserver(Conference conference) {
        this.conference = conference;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sdp) {

    }

    @Override
    public final void onSetSuccess() {
        // Runs for every successful set made with this observer, so each one calls
        // sendIceCandidates again.
        conference.sendIceCandidates();
    }

    @Override
    public final void onCreateFailure(String s) {

    }

    @Override
    public final void onSetFailure(String s) {

    }
}
