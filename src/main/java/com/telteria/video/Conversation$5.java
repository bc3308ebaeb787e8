package com.telteria.video;

import android.util.Log;

import java.util.Iterator;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Observer for the subscribing peer connection. It fills the RemoteStream passed in at
 * construction.
 */
final class Conversation$5 implements PeerConnection.Observer {
    private RemoteStream remoteStream;
    private Conversation conversation;
    Conversation$5( Conversation conversation, RemoteStream remoteStream ){
        this.conversation = conversation;
        this.remoteStream = remoteStream;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d("Conversation", "acceptStream onSignalingChange::"+signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d("Conversation", "acceptStream onIceConnectionChange::"+iceConnectionState);
        // Only CONNECTED posts message 0 to the conversation handler. Other states are only
        // logged.
        if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED)){
            conversation.handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d("Conversation", "acceptStream onIceConnectionReceivingChange::"+b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d("Conversation", "acceptStream onIceGatheringChange::"+iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d("Conversation", "acceptStream onIceCandidate::"+iceCandidate);
        // A null candidate is skipped here, while the publishing observer forwards whatever it
        // gets.
        if ( iceCandidate != null){
            // Candidates carry the subscribe sid and flag false, which marks them as belonging to
            // the subscribing side.
            Conversation.sendCandidate(conversation,conversation.invitorUid,conversation.remoteUid,conversation.subscribeSid,false,iceCandidate);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d("Conversation", "acceptStream onIceCandidatesRemoved::"+iceCandidates);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d("Conversation", "acceptStream onAddStream::"+mediaStream);
        remoteStream.setStream(mediaStream);
        // Each added stream replaces conversation.participant with a new Participant. That
        // participant's own remote stream is not set here.
        conversation.participant = new Participant(conversation.remoteUid);
        conversation.conversationListener.onParticipantConnected(conversation,conversation.participant);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d("Conversation", "acceptStream onRemoveStream::"+mediaStream);
        Iterator<Participant> iterator = conversation.participants.iterator();
        // Only the first participant in the collection is notified, and only if one exists. An
        // empty collection does nothing.
        if (iterator.hasNext()){
            iterator.next().notifyStreamRemoved();
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d("Conversation", "acceptStream onDataChannel::"+dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d("Conversation", "acceptStream onRenegotiationNeeded::");
    }
}
