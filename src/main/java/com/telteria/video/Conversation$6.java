package com.telteria.video;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 发送offer
 *
 */
final class Conversation$6 implements SdpObserver {
    /**
     * Offer path: a created offer is set as the local description, and only after that succeeds is
     * it written to the signalling tree.
     */
    private PeerConnection peerConnection;
    final String sid ;
    final String senderId ;
    final String receiverId ;
    final Conversation conversation;
    Conversation$6( Conversation conversation, PeerConnection peerConnection, String sid, String senderId, String receiverId ){
        this.conversation = conversation;
        this.peerConnection = peerConnection;
        this.sid = sid;
        this.senderId = senderId;
        this.receiverId = receiverId;
    }
    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        Log.d("Conversation", "peerConnection sendOffer onCreateSuccess...");
        // The local description is the H264-preferred copy, while the JSON below is built from the
        // onCreateSuccess parameter.
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

            }

            @Override
            public void onSetSuccess() {
                Log.d("Conversation", "pcPublish::setLocalDescription success");
                // The message holds type and sid at top level, and the SDP as a JSON string with
                // its own type and sdp fields.
                Map map = new HashMap();
                map.put("type","offer");
                map.put("sid",sid);

                JSONObject json = new JSONObject();
                try {
                    json.put("type", "offer");
                    json.put("sdp", sessionDescription.description.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                map.put("sdp",json.toString());
                // Written under conversations/<conversationId>/messages/<senderId>>>><receiverId>.
                // push() gives each message its own unique, ordered key.
                conversation.reference.child("conversations").child(conversation.conversationId+"/messages").child(senderId+">>>"+receiverId).push().setValue(map);
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        },Conversation.preferCodec(sessionDescription,"H264"));
    }

    @Override
    public void onSetSuccess() {
        Log.d("Conversation", "peerConnection sendOffer onSetSuccess...");
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
