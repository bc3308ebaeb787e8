package com.telteria.video;

import android.util.Log;

import com.telteria.video.bean.ConnectStatus;
import com.telteria.video.bean.VideoException;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * 通信
 *
 */
final class Conversation$4 implements PeerConnection.Observer {
    /**
     * Observer for the publishing peer connection. ICE state changes are reported to the
     * conversation's listener and recorded in its status.
     */
    private Conversation conversation;
    Conversation$4( Conversation conversation ){
        this.conversation = conversation;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d("Conversation", "onSignalingChange::"+signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d("Conversation", "onIceConnectionChange::"+iceConnectionState);
        // Only COMPLETED reports the connection as up, not CONNECTED, so onConnected fires once
        // candidate checks have finished.
        if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED){
            // The listener is called before status changes, so a listener that reads status still
            // sees the previous value.
            conversation.conversationListener.onConnected(conversation);
            conversation.status = ConnectStatus.CONNECTED;
        }else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED || iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED){
            conversation.conversationListener.onConnectFailed(conversation,new VideoException(40204, "\u65ad\u5f00\u8fde\u63a5"));
            conversation.status = ConnectStatus.DISCONNECTED;
        }else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED){
            conversation.conversationListener.onDisconnected(conversation,new VideoException(40204, "\u65ad\u5f00\u8fde\u63a5"));
            conversation.status = ConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d("Conversation", "onIceConnectionReceivingChange::"+b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d("Conversation", "onIceGatheringChange::"+iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d("Conversation", "onIceCandidate::"+iceCandidate);
        // Each local candidate is sent with the publish sid and flag true, which marks it as
        // belonging to the publishing side.
        Conversation.sendCandidate(conversation,conversation.invitorUid,conversation.remoteUid,conversation.publishSid,true,iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d("Conversation", "onIceCandidatesRemoved::"+iceCandidates);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d("Conversation", "onAddStream::"+mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d("Conversation", "onDataChannel::"+dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d("Conversation", "onRenegotiationNeeded::");
        // Every renegotiation sends a fresh offer on the publish connection.
        Conversation.sendOffer(conversation,conversation.publishConnection,conversation.invitorUid,conversation.remoteUid,conversation.publishSid);
    }
}
