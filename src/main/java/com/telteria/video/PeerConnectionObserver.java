/*
 * Observes the conference's own publishing peer connection and turns ICE connection states into
 * listener callbacks and conference status. Gathered candidates are buffered in
 * conference.iceCandidates rather than sent at once; SdpSetObserver calls sendIceCandidates after
 * a description is set. A renegotiation request re-runs the invite through conference.sendInvite,
 * while stream and data-channel events are only logged.
 */
package com.telteria.video;

import android.util.Log;

import com.telteria.video.bean.ConnectStatus;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

final class PeerConnectionObserver implements PeerConnection.Observer {
    private Conference conference;

    PeerConnectionObserver(Conference conference) {
        this.conference = conference;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.e("Conference","onSignalingChange::"+signalingState);
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.e("Conference","onIceConnectionChange::"+iceConnectionState);

        // The listener is called before status changes, so a listener that reads conference.status
        // inside onConnected still sees the previous value.
        if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
            // Only COMPLETED counts as connected; CONNECTED and CHECKING fall through every branch
            // and are just logged.
            conference.listener.onConnected(conference);
            conference.status = ConnectStatus.CONNECTED;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            // DISCONNECTED and FAILED share code 40201 but reach different listener callbacks; a
            // deliberate close reports nothing.
            VideoException videoException = new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_FAILED, "断开连接");
            conference.listener.onDisconnected(conference, videoException);
            conference.status = ConnectStatus.DISCONNECTED;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            // Whichever callback is reached, DISCONNECTED and FAILED both leave status as
            // DISCONNECTED.
            VideoException videoException = new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_FAILED, "连接失败");
            conference.listener.onConnectFailed(conference, videoException);
            conference.status = ConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
        Log.e("Conference","onIceConnectionReceivingChange::"+b);
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.e("Conference","onIceGatheringChange::"+iceGatheringState);
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        Log.e("Conference","onIceCandidate::"+iceCandidate);
        // Candidates accumulate until sendIceCandidates runs; nothing in this class clears the
        // list.
        conference.iceCandidates.add(iceCandidate);
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.e("Conference","onIceCandidatesRemoved::"+iceCandidates);
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        Log.e("Conference","onAddStream::"+mediaStream);
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        Log.e("Conference","onDataChannel::"+dataChannel);
    }

    @Override
    public final void onRenegotiationNeeded() {
        Log.e("Conference","onRenegotiationNeeded::");
        // Passes the conference's main publishing connection, not any per-participant receiving
        // connection.
        conference.sendInvite(conference.peerConnection);
    }
}
