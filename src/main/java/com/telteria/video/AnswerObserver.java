/*
 * Turns an SDP answer created for a remote participant into the local description of that
 * participant's peer connection. It then hands the answer, with the participant id and session id,
 * to the conference for sending. Every failure callback here is empty, so neither a failed create
 * nor a failed set raises any report.
 */
package com.telteria.video;

import android.util.Log;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class AnswerObserver implements SdpObserver {
    /**
     * The originating request, read here only to build log lines.
     */
    final ConferenceMessage.SessionDescription2 request;
    private PeerConnection peerConnection;
    private String participantId;
    private Long sessionId;
    private Conference conference;

    AnswerObserver(Conference conference, ConferenceMessage.SessionDescription2 request, PeerConnection peerConnection, String participantId, Long sessionId) {
        this.conference = conference;
        this.request = request;
        this.peerConnection = peerConnection;
        this.participantId = participantId;
        this.sessionId = sessionId;
    }

    @Override
    public final void onCreateSuccess(final SessionDescription sessionDescription) {
        Log.e("Conference","onCreateSuccess::"+request.toString());
        // The answer is sent once it is in place as the local description; a failure sends none.
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public final void onCreateSuccess(SessionDescription sessionDescription) {

            }

            @Override
            public final void onSetSuccess() {
                Log.e("Conference","onSetSuccess::"+request.toString());
                // This is the answer captured from the outer onCreateSuccess, not anything passed
                // to this callback, so the answer sent is the one just set.
                conference.sendAnswer(participantId, sessionId, sessionDescription);
            }

            @Override
            public final void onCreateFailure(String s) {

            }

            @Override
            public final void onSetFailure(String s) {

            }
        }, sessionDescription);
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
