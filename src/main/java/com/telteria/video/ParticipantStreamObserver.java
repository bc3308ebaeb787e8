/*
 * Observes the peer connection that receives one remote participant's stream. When the stream
 * arrives it is wrapped in a RemoteStream tagged with the session id and attached to that
 * participant. An ICE connection state of COMPLETED, or a gathering state of COMPLETE, triggers
 * the participant's stream-added notification. Each locally gathered candidate is sent as an
 * "info"/"sdp" socket message naming the remote participant and session, but only while the
 * conference is connected; other events are only logged.
 */
package com.telteria.video;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

final class ParticipantStreamObserver implements PeerConnection.Observer {
    private String participantId;
    private Long sessionId;
    private Conference conference;

    ParticipantStreamObserver(Conference conference, String participantId, Long sessionId) {
        this.conference = conference;
        this.participantId = participantId;
        this.sessionId = sessionId;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.e("Conference","acceptStream onSignalingChange::"+signalingState);
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.e("Conference","acceptStream onIceConnectionChange::"+iceConnectionState);
        if (iceConnectionState.equals(PeerConnection.IceConnectionState.COMPLETED)) {
            // Requires the participant to still be in conference.participants; otherwise get
            // returns null and the next call throws.
            Participant participant = conference.participants.get(participantId);
            participant.notifyStreamAdded();
        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
        Log.e("Conference","acceptStream onIceConnectionReceivingChange::"+b);
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.e("Conference","acceptStream onIceGatheringChange::"+iceGatheringState);
        // Together with onIceConnectionChange, this can call notifyStreamAdded twice for the same
        // connection.
        if (iceGatheringState.equals(PeerConnection.IceGatheringState.COMPLETE)) {
            Participant participant = conference.participants.get(participantId);
            participant.notifyStreamAdded();
        }
    }

    @Override
    public final void onIceCandidate(final IceCandidate iceCandidate) {
        Log.e("Conference","acceptStream onIceCandidate::"+iceCandidate);
        // A null candidate sends nothing and leaves sequenceId unchanged.
        if (iceCandidate != null) {
            SocketMessage message = new SocketMessage();
            message.setAppId(conference.appId);
            message.setConferenceId(conference.conversationId);
            message.setType("info");
            message.setCommand("sdp");
            message.setFrom(conference.uid + "@ts.wilddogio.com");
            message.setTo("orchestrator@ts.orchestrator.wilddogio.com");
            message.setKind("video");
            // Post-increment: the message carries the current value and the shared counter moves
            // on, e.g. 7 is sent and the conference then holds 8.
            message.setSequenceId(conference.sequenceId++);
            JSONObject content = new JSONObject();
            JSONObject rParticipant = new JSONObject();
            try {
                rParticipant.put("id", participantId);
                rParticipant.put("sessionId", sessionId);
                JSONObject description = new JSONObject();
                // The candidate travels inside a description object of type "candidate", with its
                // sdpMid and sdpMLineIndex alongside the candidate line.
                description.put("type", "candidate");
                description.put("candidate", iceCandidate.sdp);
                description.put("sdpMid", iceCandidate.sdpMid);
                description.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                rParticipant.put("description", description);
                JSONArray rParticipants = new JSONArray();
                // The candidate is addressed to one remote participant, wrapped in a one-element
                // rParticipants array.
                rParticipants.put(rParticipant);
                JSONObject object = message.toJson();
                content.put("rParticipants", rParticipants);
                object.put("content", content);
                Log.e("sendCandi", "accepted jsonObject::" + object.toString());
                // When not connected, the message is built and dropped, but sequenceId has already
                // advanced.
                if (conference.connected) {
                    conference.socket.send(object.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.e("Conference","acceptStream onIceCandidatesRemoved::"+iceCandidates);
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        Log.e("Conference","acceptStream onAddStream::"+mediaStream);
        // The same lookup precondition as in the ICE callbacks applies: a missing participant
        // makes get return null.
        Participant participant = conference.participants.get(participantId);
        RemoteStream remoteStream = new RemoteStream();
        remoteStream.setStream(mediaStream);
        // The remote stream id is the session id as text, e.g. 42 gives "42", matching how
        // LocalOfferObserver tags the local stream.
        remoteStream.setStreamId(String.valueOf(sessionId));
        participant.setRemoteStream(remoteStream);

    }
    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
        Log.e("Conference","acceptStream onRemoveStream::"+mediaStream);
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        Log.e("Conference","acceptStream onDataChannel::"+dataChannel);
    }

    @Override
    public final void onRenegotiationNeeded() {
        Log.e("Conference","acceptStream onRenegotiationNeeded::");
    }
}
