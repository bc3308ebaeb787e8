/*
 * Adds to VideoStream the WebRTC ICE connection state, settable only by package code and with no
 * getter here.
 */
package com.telteria.video;

import org.webrtc.PeerConnection;

/**
 * <p>网络视频流</p>
 *
 */
public class RemoteStream extends VideoStream {

    private PeerConnection.IceConnectionState connectState;

    final void setConnectState(PeerConnection.IceConnectionState connectState) {
        this.connectState = connectState;
    }
}
