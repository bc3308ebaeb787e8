/*
 * Handles creation of the local offer by applying Conference.preferCodec with "H264" and setting
 * the result as the local description. LocalOfferObserver receives this observer, for its
 * conference and sequence key, plus the unmodified offer, and sends the invite once setting
 * succeeds.
 */
package com.telteria.video;

import android.util.Log;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class OfferObserver implements SdpObserver {
    final Conference conference;
    private PeerConnection peerConnection;
    /**
     * Key under which the invite is sent and its reply handler is stored in
     * conference.sequenceCommandMap.
     */
    final Integer sequenceKey;

    OfferObserver(Conference conference, PeerConnection peerConnection, Integer sequenceKey) {
        this.conference = conference;
        this.peerConnection = peerConnection;
        this.sequenceKey = sequenceKey;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        Log.e("Conference", "peerConnection sendOffer onCreateSuccess...");
        peerConnection.setLocalDescription(new LocalOfferObserver(this, sessionDescription), Conference.preferCodec(sessionDescription, "H264"));
    }

    @Override
    public final void onSetSuccess() {
        Log.e("Conference", "peerConnection sendOffer onSetSuccess...");
    }

    @Override
    public final void onCreateFailure(String s) {

    }

    @Override
    public final void onSetFailure(String s) {

    }
}
