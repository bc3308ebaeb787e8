/*
 * Bridges socket events into the shared Conference state. Open and close toggle its connected
 * flag, each incoming message goes to the conference's handler, and the registration result
 * decides between publishing the local stream and reporting a connect failure.
 */
package com.telteria.video;

import com.telteria.video.bean.VideoException;

import org.java_websocket.handshake.ServerHandshake;

final class ConferenceSocketListener implements TelteriaSocketConnection.Listener {
    private Conference conference;

    ConferenceSocketListener(Conference conference) {
        this.conference = conference;
    }

    @Override
    public final void onOpen(ServerHandshake handshakedata) {
        conference.connected = true;
    }

    @Override
    public final void onMessage(ConferenceMessage message) {
        conference.handleMessage(message);
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        conference.connected = false;
    }

    @Override
    public final void onError(Exception ex) {

    }

    @Override
    public final void onRegisted(VideoException videoException) {
        // A non-null exception means registration was rejected: only the listener is told, and
        // connected and the local stream are left untouched.
        if (videoException != null) {
            conference.listener.onConnectFailed(conference,videoException);
        }else {
            // Connected is set before the local stream is added, so sends that check this flag,
            // such as candidate messages, can go out.
            conference.connected = true;
            conference.addLocalStream(conference.localStream);
        }
    }
}
