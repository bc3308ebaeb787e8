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
 * Answer path: mirrors the offer observer but labels the message "answer" and logs nothing on
 * outer callbacks.
 */
final class Conversation$7 implements SdpObserver {
    private PeerConnection peerConnection;
    final String sid ;
    final String senderId ;
    final String receiverId ;
    final Conversation conversation;
    Conversation$7( Conversation conversation, PeerConnection peerConnection, String sid, String senderId, String receiverId ){
        this.conversation = conversation;
        this.peerConnection = peerConnection;
        this.sid = sid;
        this.senderId = senderId;
        this.receiverId = receiverId;
    }
    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // The answer is written only after setLocalDescription succeeds. A failure in either step
        // is silently dropped.
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

            }

            @Override
            public void onSetSuccess() {
                Log.d("Conversation", "pcSubscrib::setLocalDescription success");
                Map map = new HashMap();
                map.put("type","answer");
                map.put("sid",sid);

                JSONObject json = new JSONObject();
                try {
                    json.put("type", "answer");
                    // Built from the onCreateSuccess parameter, not from the H264-preferred copy
                    // set locally.
                    json.put("sdp", sessionDescription.description.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                map.put("sdp",json.toString());
                // Uses the same message path layout as offers, so the receiver tells the two apart
                // only by type.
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

    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
