/*
 * Runs once the local offer has been set on the peer connection. It builds an invite containing
 * this user's id, video and audio tracks, and the offer type and SDP, sends it over the conference
 * socket, and files a reply handler under the offer's sequence key. A 200 reply stores the
 * server-assigned session id in the conference and tags the local stream with it; any other status
 * reports a connect failure. All state read or changed here (uid, sequenceId, messageBuilder,
 * socket, sessionId, listener) lives on the shared Conference.
 */
package com.telteria.video;

import android.util.Log;

import com.telteria.video.bean.VideoException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class LocalOfferObserver implements SdpObserver {
    final OfferObserver offer;
    /**
     * The offer as created by the peer connection; OfferObserver passes this, not the result of
     * Conference.preferCodec, so this copy is the SDP that goes into the invite.
     */
    private SessionDescription sessionDescription;

    LocalOfferObserver(OfferObserver offerObserver, SessionDescription sessionDescription) {
        this.offer = offerObserver;
        this.sessionDescription = sessionDescription;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public final void onSetSuccess() {
        JSONObject participant = new JSONObject();
        try {
            participant.put("id", offer.conference.uid);
            JSONObject video = new JSONObject();
            video.put("type", "video");
            video.put("value", true);
            JSONObject audio = new JSONObject();
            audio.put("type", "audio");
            audio.put("value", true);
            JSONArray tracks = new JSONArray();
            tracks.put(video);
            tracks.put(audio);
            participant.put("tracks", tracks);
            JSONObject description = new JSONObject();
            // The enum name is lower-cased, e.g. OFFER becomes "offer".
            description.put("type", sessionDescription.type.toString().toLowerCase());
            description.put("sdp", sessionDescription.description);
            participant.put("description", description);
            offer.conference.sendSocketMessage("req", "invite", offer.sequenceKey);
            // The counter advances once per invite sent; the lock is this observer instance.
            synchronized (this) {
                Log.e("mSequenceId", "sendInvite mSequenceId::" + offer.conference.sequenceId);
                offer.conference.sequenceId++;
            }
            JSONObject jsonObject = offer.conference.messageBuilder.toJson();
            JSONObject content = new JSONObject();
            content.put("lParticipant", participant);
            content.put("userData", offer.conference.userData);
            jsonObject.put("content", content);
            Log.e("Conference", "sendInvite::" + jsonObject.toString());
            offer.conference.socket.send(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Local class that handles the reply to this invite; it reaches the conference through
        // owner.offer.
        final class InviteRequest extends ServerRequest {
            private LocalOfferObserver owner;

            public InviteRequest(LocalOfferObserver o, String requestMsg) {
                super(requestMsg);
                owner = o;
            }

            @Override
            final void execute(ConferenceMessage message) {
                // Only status 200 is success; its data carries the session id used as the local
                // stream id.
                if (message.content.statusCode == 200){
                    owner.offer.conference.sessionId = message.content.data.sessionId;
                    // The stream id is the session id as text, e.g. 42 becomes "42".
                    owner.offer.conference.localStream.setStreamId(String.valueOf(owner.offer.conference.sessionId));
                }else {
                    // Any non-200 status is reported with code 100 and the server's reason inlined
                    // in the message.
                    VideoException ex = new VideoException(100, "Invite Failed,reason:" + message.content.reason + ".");
                    owner.offer.conference.listener.onConnectFailed(owner.offer.conference, ex);
                }
            }
        }

        // Filed under the same key passed to sendSocketMessage above. The handler is stored even
        // when building the payload threw a JSONException.
        offer.conference.sequenceCommandMap.put(offer.sequenceKey, new InviteRequest(this,"invite"));
    }

    @Override
    public final void onCreateFailure(String s) {

    }

    @Override
    public final void onSetFailure(String s) {

    }
}
