/*
 * Observer for description operations that only logs create and set successes together with the
 * request text. Failures are ignored and nothing further is triggered.
 */
package com.telteria.video;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class DescriptionObserver implements SdpObserver {
    /**
     * Kept only to build the log text.
     */
    private ConferenceMessage.SessionDescription2 request;
    private Conference conference;

    DescriptionObserver(Conference conference, ConferenceMessage.SessionDescription2 request) {
        this.request = request;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        Log.e("Conference","onCreateSuccess::"+request.toString());
    }

    @Override
    public final void onSetSuccess() {
        Log.e("Conference"," setRemoteDescription  onSetSuccess::"+request.toString());
    }

    @Override
    public final void onCreateFailure(String s) {

    }

    @Override
    public final void onSetFailure(String s) {

    }
}
