/*
 * SdpObserver whose four callbacks all do nothing. It fits wherever the peer-connection API
 * requires an observer but the outcome of creating or setting a description is not acted on.
 */
package com.telteria.video;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class EmptySdpObserver implements SdpObserver {
    private Conference conference;

    EmptySdpObserver(Conference conference) {

    }

    @Override
    public final void onCreateSuccess(SessionDescription sdp) {

    }

    @Override
    public final void onSetSuccess() {
    }

    @Override
    public final void onCreateFailure(String s) {

    }

    @Override
    public final void onSetFailure(String s) {

    }
}
