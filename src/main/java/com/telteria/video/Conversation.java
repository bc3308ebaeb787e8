/*
 * Runs a one-to-one WebRTC call whose signaling goes through a realtime sync tree under
 * conversations/<id>. The constructor watches the users child. When a key other than the local uid
 * appears, it records that key as remoteUid, listens on the remote-to-local message path and
 * publishes the local stream. Publishing builds publishConnection, whose renegotiation callback
 * sends an offer. An incoming offer builds subscribeConnection through acceptStream and is
 * answered by sendAnswer. ICE candidates from both connections travel as "candi" messages and are
 * routed back by session id. The callbacks share remoteUid, publishSid, subscribeSid, the two
 * connections and the connections map, and report to conversationListener, which has to be set
 * before any user event arrives.
 */
package com.telteria.video;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.video.bean.Config;
import com.telteria.video.bean.ConnectStatus;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;
import com.telteria.video.listener.ConversationCompleteListener;
import com.telteria.video.listener.InviteStateListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Holds one call's signaling state and both peer connections; every outgoing message is pushed
 * under messages/<from>>>><to>, and incoming ones are read from <remote>>>><local>.
 */
public class Conversation {

    public static final String TAG = "Conversation";

    /**
     * Built in the constructor from the uid and the local stream, before the uid is checked.
     */
    private LocalParticipant localParticipant;

    /**
     * 房间名称
     */
    String conversationId;

    /**
     * 与服务器通信的WilddogSync
     */
    SyncReference reference;


    /**
     * Push key made in publish; it also becomes the local stream id and the connections key, and
     * answers or candidates carrying it are applied to publishConnection.
     */
    String publishSid;
    /**
     * Taken from the sid of the latest remote offer; the answer and the subscribing connection's
     * candidates carry it, and incoming candidates with it go to subscribeConnection.
     */
    String subscribeSid;


    /**
     * Read only by the subscribing connection's onRemoveStream, which notifies its first element
     * if there is one.
     */
    Set<Participant> participants = new HashSet<Participant>();

    /**
     * Taken from ConversationClient at construction; supplies the ICE server list for both peer
     * connections.
     */
    Config config;

    /**
     * Shared factory from PeerFactoryProvider that creates both the publishing and the subscribing
     * connection.
     */
    PeerConnectionFactory peerConnectionFactory;


    /**
     * Used in the shown code only by the constructor, to report an empty local uid before
     * throwing.
     */
    private ConversationCompleteListener completeListener;

    /**
     * 监听器
     * 监听房间的一系列动作
     */

    Listener conversationListener;

    /**
     * Stream added to publishConnection; its stream id is overwritten with publishSid on each
     * publish.
     */
    private LocalStream localStream;

    /**
     * Replaced with a new Participant for remoteUid each time the subscribing connection adds a
     * stream; it gets its remote stream only once that connection's ICE state is CONNECTED.
     */
    Participant participant;


    /**
     * Null until a remote user is seen; disconnect checks it for that reason.
     */
    private ChildEventListener childListener;

    /**
     * Registration handle returned by addChildEventListener on the users path, kept so disconnect
     * can remove it.
     */
    private ChildEventListener usersListener;
    /**
     * 房间的状态
     */
    ConnectStatus status = ConnectStatus.CONNECTING;

    /**
     * The users and ICE callbacks call this listener without a null check, so set it before a
     * remote user can appear.
     */
    public void setConversationListener(Listener conversationListener) {
        this.conversationListener = conversationListener;
    }

    /**
     * Stops listening to the conversation's users and messages, removes the local uid from the
     * users, then disposes both peer connections and the remote stream and clears the
     * stream-to-connection map.
     */
    public void disconnect() {
        // Same users path the constructor listened on, so the stored handle is removed from the
        // node it was added to.
        SyncReference userReference = reference.child("conversations/"
                + conversationId + "/users");
        // The users listener goes first, so the removal of the local entry a few steps later is no
        // longer handled by this conversation's own onChildRemoved.
        userReference.removeEventListener(usersListener);
        // The message path is rebuilt from the current remoteUid, which is the pair
        // listenForMessages registered on, because both are set together.
        if (childListener != null) {
            reference.child("conversations/" + conversationId + "/messages")
                    .child(remoteUid + ">>>" + localUid).removeEventListener(childListener);
        }
        // Deleting the local uid is what the other side's users listener sees as onChildRemoved.
        userReference.child(localUid).removeValue();

        // Each connection is disposed and its field cleared, so a second check against null skips
        // an already disposed connection.
        if (publishConnection != null) {
            publishConnection.dispose();
            publishConnection = null;
        }
        if (subscribeConnection != null) {
            subscribeConnection.dispose();
            subscribeConnection = null;
        }

        // remoteStream exists only after an offer was received; it is detached before being
        // closed.
        if (remoteStream != null) {
            remoteStream.detach();

            remoteStream.close();
        }

        // After this the map field is null, so the object is not reused for another publish or
        // subscribe.
        connections.clear();
        connections = null;
    }


    public String getId() {
        return conversationId;
    }

    /**
     * 邀请参与者加入当前会话
     *
     * @param participantId 参与者id，取第一个
     */
    public void invite(Set<String> participantId) throws IllegalArgumentException {
        // Only the first element the set's iterator yields is invited; any others are ignored.
        Iterator<String> iterator = participantId.iterator();
        // An empty set throws before any OutgoingInvite is created.
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("参与者列表不能为空");
        }
        // Invites in P2P mode with the same sync reference, local uid and conversation id; the
        // state callbacks are empty, so the invite's progress is not passed on from here.
        new OutgoingInvite(new OutgoingInvite.OutgoingParam.Builder()
                .videoReference(reference).userId(localUid).participantId(iterator.next())
                .conversationId(conversationId).mode(ConversationMode.P2P.toString())
                .inviteStateListener(new InviteStateListener() {
                    @Override
                    public void onAccepting(String name) {

                    }

                    @Override
                    public void onAccepted(String name) {

                    }

                    @Override
                    public void onRejected(String name) {

                    }
                }).build());
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    /**
     * Checked non-empty in the constructor; it is the "from" half of every outgoing message path.
     */
    String localUid;
    // local stream
    PeerConnection publishConnection;

    // remote stream
    PeerConnection subscribeConnection;

    /**
     * Recreated for each incoming offer, with subscribeSid as its stream id.
     */
    RemoteStream remoteStream;

    //流与PeerConnection之间的mapping
    Map<String, PeerConnection> connections = new HashMap<String, PeerConnection>();

    /**
     * For subclasses that keep their own state.
     */
    Conversation() {
    }

    /**
     * Assigns the fields, checks the uid and then registers the users listener. For example, an
     * empty localUid calls completeListener.onError with VIDEO_INVALID_ARGUMENT and then throws,
     * so no listener is registered.
     */
    Conversation(String conversationId, LocalStream localStream, SyncReference reference, String localUid, ConversationCompleteListener completeListener) {
        this.conversationId = conversationId;
        this.reference = reference;
        this.config = ConversationClient.getConfig();
        this.peerConnectionFactory = PeerFactoryProvider.getFactory();
        this.completeListener = completeListener;
        this.localStream = localStream;
        // Created before the uid check, so it exists even when construction fails on an empty uid.
        this.localParticipant = new LocalParticipant(localUid, localStream);


        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(localUid)) {
            completeListener.onError(new VideoException(VideoExceptionCode.VIDEO_INVALID_ARGUMENT, "Invalid argument .Argument invitorUid can not be null. "));
            throw new IllegalArgumentException("uid不能为空");
        }
        // Stored only after validation; the anonymous listener below reads this field, and
        // listenForMessages and publish use it too.
        this.localUid = localUid;

        SyncReference userReference = reference.child("conversations/"
                + this.conversationId + "/users");

        // The returned handle is stored so that disconnect can detach this exact listener.
        usersListener = userReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Skips the local uid. With users {a, b} and local uid a, the entry a is ignored,
                // while b sets remoteUid to b, arms removal of messages/a>>>b and listens on
                // messages/b>>>a. Every further non-local key repeats this and publishes again.
                if (!localUid.equals(dataSnapshot.getKey())) {
                    remoteUid = dataSnapshot.getKey();
                    // onDisconnect asks the sync server to delete this side's outgoing messages
                    // when the client's connection drops, so stale offers and candidates are not
                    // replayed.
                    reference.child("conversations")
                            .child(conversationId + "/messages")
                            .child(localUid + ">>>" + remoteUid)
                            .onDisconnect()
                            .removeValue();

                    // Listening starts before publish, so the remote answer to the coming offer is
                    // already being watched.
                    listenForMessages(remoteUid);

                    // Publishing creates publishConnection; adding the stream leads to the offer.
                    publish(localStream);
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Every removed user key is reported as disconnected, including the local uid if
                // that entry is removed while this conversation is still connected.
                conversationListener.onParticipantDisconnected(Conversation.this, new Participant(dataSnapshot.getKey()));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(SyncError telteriaError) {

            }
        });
    }

    public Participant getParticipant() {
        return participant;
    }

    public ConnectStatus getStatus() {
        return status;
    }


    /**
     * 监听消息的变化
     */
    private void listenForMessages(String remoteUid) {
        // One listener is created per remote user and registered on the path where the remote peer
        // writes to this user.
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child is one pushed message: a map of sid, type and either sdp or candi, as
                // written by sendOffer, sendAnswer and sendCandidate.
                Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
                Log.d("sigdebug", "signaling onChildAdded" + data.get("to"));
                // Types other than offer, answer or candi match no case and are ignored.
                String notificationType = (String) data.get("type");
                switch (notificationType) {
                    case "offer":
                        // The offer's sid becomes subscribeSid before the connection is built, so
                        // its candidates and the answer carry the same id.
                        subscribeSid = (String) data.get("sid");
                        Log.d(TAG, "sidSubscrib::" + subscribeSid);
                        // The sdp field holds the JSON that sendOffer wrote; parsing turns it back
                        // into a SessionDescription.
                        SessionDescription offerSd = parseSessionDescription((String) data.get("sdp"));
                        // The new RemoteStream is keyed by subscribeSid, and acceptStream files
                        // the subscribing connection under that key in connections.
                        remoteStream = new RemoteStream();
                        remoteStream.setStreamId(subscribeSid);
                        Log.d(TAG, "offer remoteMediaStream::" + remoteStream);
                        // acceptStream calls this listener synchronously with null right after
                        // creating subscribeConnection, so the remote description is set on the
                        // new connection.
                        acceptStream(remoteStream, new CompleteListener() {
                            @Override
                            public void onCompleted(VideoException e) {
                                if (e == null) {
                                    // The remote offer has to be set before createAnswer, which is
                                    // why the answer is sent only from onSetSuccess.
                                    subscribeConnection.setRemoteDescription(new SdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription sessionDescription) {

                                        }

                                        @Override
                                        public void onSetSuccess() {
                                            Log.d(TAG, "pcSubscribe::setRemoteDescription success");
                                            // Conversation.this.remoteUid reads the field, not the
                                            // method parameter of the same name.
                                            sendAnswer(subscribeConnection, localUid, Conversation.this.remoteUid, subscribeSid);
                                        }

                                        @Override
                                        public void onCreateFailure(String error) {

                                        }

                                        @Override
                                        public void onSetFailure(String error) {

                                        }
                                    }, offerSd);
                                }
                            }
                        });
                        break;
                    // An answer is applied only when its sid equals publishSid, so answers meant
                    // for an earlier publish are ignored.
                    case "answer":
                        SessionDescription sd;
                        // A description that fails to parse comes back null and the answer is
                        // skipped.
                        if ((sd = parseSessionDescription((String) data.get("sdp"))) != null) {
                            String sid = (String) data.get("sid");

                            // For example, with publishSid "k1" an answer with sid "k1" completes
                            // the publishing handshake, while one with "k0" changes nothing.
                            if (sid.equals(publishSid)) {
                                publishConnection.setRemoteDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        Log.d(TAG, "pcPublish::setRemoteDescription success");
                                    }

                                    @Override
                                    public void onCreateFailure(String error) {

                                    }

                                    @Override
                                    public void onSetFailure(String error) {

                                    }
                                }, sd);
                            }
                        }
                        break;
                    // Candidates are routed by sid: publishSid goes to the publishing connection,
                    // subscribeSid to the subscribing one, and any other sid is dropped.
                    case "candi":
                        String sid = (String) data.get("sid");
                        try {
                            // get candi object from <candi>
                            String candiStr = (String) dataSnapshot.child("candi").getValue();
                            // The candi field is a JSON string with sdpMid, sdpMLineIndex and
                            // candidate, the same keys sendCandidate writes.
                            JSONObject candidate = new JSONObject(candiStr);
                            String sdpMid = (String) candidate.get("sdpMid");
                            // org.json parses a small integer as Integer, so the cast to int works
                            // for the index sendCandidate stored as an int.
                            int sdpMLineIndex = (int) candidate.get("sdpMLineIndex");
                            String candidateSdp = (String) candidate.get("candidate");
                            IceCandidate ice = new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp);
                            if (sid.equals(publishSid)) {
                                publishConnection.addIceCandidate(ice);
                            } else if (sid.equals(subscribeSid)) {
                                subscribeConnection.addIceCandidate(ice);
                            }
                        } catch (Exception e) {
                            // Any parse, cast or lookup failure is logged and that single
                            // candidate is skipped; later messages are still handled.
                            Log.d("wild-video-add", "addIceCandidate Exception::"+e);
                            e.printStackTrace();
                        }
                        break;
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(SyncError telteriaError) {

            }
        };
        // The remote peer pushes to <itself>>>><local>, which is this path, so each offer, answer
        // or candidate from it arrives here as an added child.
        reference.child("conversations/" + conversationId + "/messages")
                .child(remoteUid + ">>>" + localUid).addChildEventListener(childListener);
    }

    /**
     * 发布本地流
     *
     * @param localStream
     */
    private void publish(LocalStream localStream) {
        /**
         * 1.生成新的sessionId--publishSessionId, 更新localStream中streamId
         * 2.生成本地PeerConnection
         */
        publishSid = reference.push().getKey();
        // Setting the stream id to publishSid lets closePublish find this connection in
        // connections from the stream alone.
        localStream.setStreamId(publishSid);

        // Empty constraints: the connection uses factory defaults.
        MediaConstraints constraints = new MediaConstraints();

        // ICE servers come from config; the subscribing connection uses the same list.
        List<PeerConnection.IceServer> servers = config.getIceServers();

        if (publishConnection != null) {
            publishConnection = null;
        }
        // The observer below drives the conversation's status and sends the offer and the
        // candidates for the publishing side.
        publishConnection = peerConnectionFactory
                .createPeerConnection(servers, constraints,
                        new PeerConnection.Observer() {

                            @Override
                            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                                Log.d("sigdebug", "signaling state --- " + signalingState.toString());
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                                Log.d("icedebug", "ice state --- " + iceConnectionState.toString());
                                // Only the publishing connection reports the conversation's state,
                                // and only COMPLETED reports it up, once candidate checks have
                                // finished.
                                if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                                    // status is changed before the listener is called, so
                                    // getStatus already returns CONNECTED inside onConnected.
                                    status = ConnectStatus.CONNECTED;
                                    conversationListener.onConnected(Conversation.this);
                                } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED || iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                                    // FAILED and DISCONNECTED both go to onConnectFailed; only
                                    // CLOSED goes to onDisconnected.
                                    status = ConnectStatus.DISCONNECTED;
                                    conversationListener.onConnectFailed(Conversation.this, new VideoException(VideoExceptionCode.VIDEO_PARTICIPANT_CONNECTION_FAILED, "\u65ad\u5f00\u8fde\u63a5"));
                                } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                                    status = ConnectStatus.DISCONNECTED;
                                    conversationListener.onDisconnected(Conversation.this, new VideoException(VideoExceptionCode.VIDEO_PARTICIPANT_CONNECTION_FAILED, "\u65ad\u5f00\u8fde\u63a5"));
                                }
                            }

                            @Override
                            public void onIceConnectionReceivingChange(boolean receiving) {
                                Log.d("icedebug", "ice state --- " + receiving);

                            }

                            @Override
                            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                                Log.d("sigdebug", "ice gather state --- " + iceGatheringState.toString());
                            }

                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                Log.d("sigdebug", "local ice candicate --- " + iceCandidate.toString());
                                // Publisher candidates carry publishSid and the ptype "publisher",
                                // so the remote side adds them to its subscribing connection.
                                sendCandidate(localUid,
                                        remoteUid,
                                        publishSid,
                                        true,
                                        iceCandidate);
                            }

                            @Override
                            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                                Log.d("sigdebug", "onIceCandidatesRemoved::" + iceCandidates);
                            }

                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                Log.d("sigdebug", "pcPublish::onAddStream");
                            }

                            @Override
                            public void onRemoveStream(MediaStream mediaStream) {
                                Log.d("sigdebug", "pcPublish::removeStream");
                            }

                            @Override
                            public void onDataChannel(DataChannel dataChannel) {

                            }

                            @Override
                            public void onRenegotiationNeeded() {
                                Log.d("sigdebug", "onRenegotiationNeeded::");
                                // Adding the local stream leads here: this is what sends the one
                                // offer of this publish.
                                sendOffer(publishConnection, localUid, remoteUid, publishSid);
                            }

                        }
                );
        // Adding the stream makes WebRTC request renegotiation, which sends the offer from
        // onRenegotiationNeeded.
        publishConnection.addStream(localStream.getStream());
        // Filed under publishSid, which equals the local stream's id, the key closePublish looks
        // up.
        connections.put(publishSid, publishConnection);
    }

    /**
     * Finds the connection by the stream's current id; if no entry exists, nothing is disposed.
     */
    private void closePublish(LocalStream localStream) {
        String id = localStream.getStreamId();
        PeerConnection peerConnection = connections.get(id);

        if (peerConnection != null) {
            connections.remove(id);
            peerConnection.dispose();
        }
    }


    /**
     * Builds the subscribing connection for an incoming offer, reports completion synchronously
     * and then files the connection under the stream's id.
     */
    private void acceptStream(final RemoteStream remoteStream, CompleteListener completeListener) {
        // The id is subscribeSid, set by the offer handler just before this call.
        final String senderId = remoteStream.getStreamId();



        Log.d(TAG, "acceptStream senderId::" + senderId);
        MediaConstraints constraints = new MediaConstraints();
        List<PeerConnection.IceServer> servers = config.getIceServers();
        // A later offer replaces the subscribing connection; the one it replaces is disposed.
        if (subscribeConnection != null) {
            subscribeConnection.dispose();
        }
        subscribeConnection = peerConnectionFactory
                .createPeerConnection(servers, constraints,
                        new PeerConnection.Observer() {

                            @Override
                            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                                Log.d("sigdebug", "pcSubscribe::signaling state --- " + signalingState.toString());
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                                Log.d("icedebug", "pcSubscribe: ice state --- " + iceConnectionState.toString());
                                // Every ICE state is passed to the remote stream, not only the
                                // ones handled below.
                                remoteStream.setConnectState(iceConnectionState);

                                // The remote stream is attached to the participant, which
                                // onAddStream created, only when ICE reaches CONNECTED.
                                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
                                    participant.setRemoteStream(remoteStream);
                                    participant.notifyStreamAdded();
                                }

                            }

                            @Override
                            public void onIceConnectionReceivingChange(boolean receiving) {

                            }

                            @Override

                            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                                Log.d("sigdebug", "pcSubscribe:: ice gather state --- " + iceGatheringState.toString());
                            }

                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                // A null candidate is skipped.
                                if (iceCandidate != null) {
                                    Log.d("sigdebug", "newplan pcSubscribe:: local ice candicate --- " + iceCandidate.toString());
                                    // Subscriber candidates carry subscribeSid and the ptype
                                    // "listener", so the remote side matches them against its own
                                    // publishSid.
                                    sendCandidate(localUid,
                                            remoteUid,
                                            subscribeSid,
                                            false,
                                            iceCandidate);
                                }
                            }

                            @Override
                            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                                Log.d("sigdebug", "pcSubscribe::onIceCandidatesRemoved::" + iceCandidates);
                            }

                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                Log.d("sigdebug", "newplan pcSubscribe::onAddStream");
                                // The media stream is set on remoteStream before participant is
                                // created and reported, and before ICE reaches CONNECTED.
                                remoteStream.setStream(mediaStream);
                                // Each added stream replaces participant with a new Participant
                                // for the remote user; its stream is set once ICE connects.
                                participant = new Participant(remoteUid);
                                conversationListener.onParticipantConnected(Conversation.this, participant);
                            }

                            @Override
                            public void onRemoveStream(MediaStream mediaStream) {
                                Log.d("sigdebug", "newplan pcSubscribe::removeStream");
                                Iterator<Participant> iterator = participants.iterator();
                                // Only the first participant in the collection is notified, and
                                // only if one exists.
                                if (iterator.hasNext()) {
                                    iterator.next().notifyStreamRemoved();
                                }
                            }

                            @Override
                            public void onDataChannel(DataChannel dataChannel) {

                            }

                            @Override
                            public void onRenegotiationNeeded() {

                            }

                        });
        // The listener runs before the map entry below is added, so during its remote-description
        // call the map does not yet hold this connection.
        completeListener.onCompleted(null);
        // Filed under the offer's sid; unsubscribe looks up by the same key.
        connections.put(senderId, subscribeConnection);
    }

    /**
     * Disposes the connection filed under the stream's id if there is one, then detaches and
     * closes the stream in either case.
     */
    private void unsubscribe(RemoteStream stream) {
        // The log shows the field remoteStream, not the stream argument.
        Log.d(TAG, "unSubscribe remoteMediaStream::" + remoteStream);
        String id = stream.getStreamId();
        PeerConnection peerConnection = connections.get(id);

        if (peerConnection != null) {
            connections.remove(id);
            peerConnection.dispose();
        }

        stream.detach();
        stream.close();
    }

    /**
     * The last non-local user key seen on the users path; every signaling path and candidate
     * target is built from it.
     */
    String remoteUid;

    /**
     * Creates an offer, moves H264 to the front of the video payload list, sets that as the local
     * description, and after it is set pushes it to fromUid>>>toUid tagged with sid.
     */
    private void sendOffer(final PeerConnection pc, final String fromUid, final String toUid, final String sid) {
        Log.d(TAG, "peerConnection sendOffer ...");
        MediaConstraints constraints = new MediaConstraints();

        pc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {


                // preferCodec returns a new description; preferCodecInSdp is then run on its text,
                // and because H264 is already first, that second pass keeps the same order.
                SessionDescription preferCodec = preferCodec(sessionDescription, "H264");
                pc.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "pcPublish::setLocalDescription success");
                        try {
                            Map<String, String> data = new HashMap<>();
                            data.put("sid", sid);
                            data.put("type", "offer");
                            // The local description (the H264-preferred copy) is stored under
                            // "sdp" as JSON with its own type and sdp fields, which
                            // parseSessionDescription reads back on the receiving side.
                            JSONObject json = new JSONObject();
                            json.put("type", "offer");
                            // The pushed sdp is read back from the connection after setting, so
                            // the message holds exactly the description that was applied.
                            json.put("sdp", pc.getLocalDescription().description);
                            data.put("sdp", json.toString());
                            // A push key per message makes each signal a new child, which is what
                            // onChildAdded on the receiving path needs.
                            reference.child("conversations").child(conversationId + "/messages")
                                    .child(fromUid + ">>>" + toUid).push().setValue(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, new SessionDescription(preferCodec.type, preferCodecInSdp(preferCodec.description, "H264", true)));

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
        }, constraints);
    }

    /**
     * Mirror of sendOffer for the subscribing side. The parameter shadows the field of the same
     * name, and the answer is built, reordered for H264, set and then pushed with the offer's sid.
     */
    private void sendAnswer(PeerConnection subscribeConnection, String fromUid, String toUid, String sid) {
        Log.d(TAG, "sendAnswer");
        MediaConstraints constraints = new MediaConstraints();

        subscribeConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

                // The answer gets the same H264 reordering as the offer, so both sides list H264
                // first in their video section.
                SessionDescription preferCodec = preferCodec(sessionDescription, "H264");
                subscribeConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "pcSubscrib::setLocalDescription success");
                        try {
                            Map<String, String> data = new HashMap<>();
                            data.put("sid", sid);
                            data.put("type", "answer");
                            JSONObject json = new JSONObject();
                            json.put("type", "answer");
                            // Like the offer, the pushed sdp is the one read back from the
                            // connection after it was set.
                            json.put("sdp", subscribeConnection.getLocalDescription().description);
                            data.put("sdp", json.toString());
                            reference.child("conversations").child(conversationId + "/messages")
                                    .child(fromUid + ">>>" + toUid).push().setValue(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, new SessionDescription(preferCodec.type, preferCodecInSdp(preferCodec.description, "H264", false)));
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
        }, constraints);

    }

    /**
     * Pushes one candidate message {sid, ptype, type "candi", candi} to fromUid>>>toUid. For
     * example, a publisher candidate with index 0 and mid "video" produces candi
     * {"sdpMLineIndex":0,"candidate":...,"sdpMid":"video"}.
     */
    private void sendCandidate(String fromUid, String toUid, String sid, boolean isPublisher, IceCandidate iceCandidate) {
        Map<String, String> data = new HashMap<>();
        data.put("sid", sid);

        if (isPublisher) {
            data.put("ptype", "publisher");
        } else {
            data.put("ptype", "listener");
        }
        data.put("type", "candi");
        JSONObject candidate = new JSONObject();

        try {
            // The keys match the ones the "candi" case reads back.
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
        } catch (JSONException e) {
            // If a put fails, the message is still pushed with whatever fields were already added.
            e.printStackTrace();
        }

        data.put("candi", candidate.toString());

        reference.child("conversations").child(conversationId + "/messages")
                .child(fromUid + ">>>" + toUid).push().setValue(data);
    }

    /**
     * String 转化成 SessionDescription
     */
    private static SessionDescription parseSessionDescription(String session) {

        // Reads the JSON written by sendOffer or sendAnswer. For example,
        // {"type":"answer","sdp":"v=0..."} becomes Type.ANSWER with that text, and an IOException
        // gives null.
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> sdpData = mapper.readValue(session, Map.class);

            String type = sdpData.get("type");
            String sdp = sdpData.get("sdp");

            // fromCanonicalForm maps the lowercase wire names "offer" and "answer" to the matching
            // enum values.
            SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(type);

            return new SessionDescription(sdpType, sdp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Moves the payload type of the first rtpmap matching the codec to the front of the first
     * "m=video " line and returns a new description; if the codec or the line is missing, it
     * returns an unchanged copy.
     */
    private static SessionDescription preferCodec(SessionDescription sdp, String codec) {
        final String[] lines = sdp.description.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);

        String mediaDescription = "m=video ";
        int i = 0;
        // The scan stops as soon as both the video line and the codec's payload number are found;
        // the m-line itself is skipped by continue, so it is never tested against the rtpmap
        // pattern.
        for (; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.w("Conversation", "No " + mediaDescription + " line, so can't prefer " + codec); // 新的sdp与旧的完全一模一样
            return new SessionDescription(sdp.type, sdp.description);
        }
        if (codecRtpMap == null) {
            Log.w("Conversation", "No rtpmap for " + codec);
            return new SessionDescription(sdp.type, sdp.description);
        }
        Log.d("Conversation", "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
        // Splitting on spaces gives m=video, port, proto and then payload types. For example,
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with H264 at 98 becomes "m=video 9
        // UDP/TLS/RTP/SAVPF 98 96 97".
        String[] origLineParts = lines[mLineIndex].split(" ");
        // Three parts or fewer means there is no payload list; the line is left as is, but the SDP
        // is still rebuilt below.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                // Skipping the chosen payload here keeps it from appearing twice once it has been
                // placed first.
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d("Conversation", "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e("Conversation", "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // split drops trailing empty strings, so appending CRLF after every line, the last
        // included, restores the final line ending. For example, "a\r\nb\r\n" becomes ["a","b"]
        // and then "a\r\nb\r\n" again.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return new SessionDescription(sdp.type, newSdpDescription.toString());
    }

    /**
     * The same reordering as preferCodec, but on plain SDP text, and it returns the input string
     * itself when nothing is changed. On text whose video line already starts with the codec's
     * payload, the output keeps that order, for example "98 96 97" stays "98 96 97".
     */
    private static String preferCodecInSdp(String sdpString, String codec, boolean isLocalSdp) {
            final String[] lines = sdpString.split("\r\n");
            int mLineIndex = -1;
            String codecRtpMap = null;
            // a=rtpmap:<payload type> <encoding name>/<clock rate>
            // [/<encoding parameters>]
            String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
            Pattern codecPattern = Pattern.compile(regex);

            String mediaDescription = "m=video ";
            int i = 0;
            // As in preferCodec, only the first video line and the first matching rtpmap are used.
            for (; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
                if (lines[i].startsWith(mediaDescription)) {
                    mLineIndex = i;
                    continue;
                }
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
            if (mLineIndex == -1) {
                Log.w("Conversation", "No " + mediaDescription + " line, so can't prefer " + codec); // 新的sdp与旧的完全一模一样
                return sdpString;
            }
            if (codecRtpMap == null) {
                Log.w("Conversation", "No rtpmap for " + codec);
                return sdpString;
            }
            Log.d("Conversation", "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
            String[] origLineParts = lines[mLineIndex].split(" ");
            if (origLineParts.length > 3) {
                StringBuilder newMLine = new StringBuilder();
                int origPartIndex = 0;
                // Format is: m=<media> <port> <proto> <fmt> ...
                newMLine.append(origLineParts[origPartIndex++]).append(" ");
                newMLine.append(origLineParts[origPartIndex++]).append(" ");
                newMLine.append(origLineParts[origPartIndex++]).append(" ");
                newMLine.append(codecRtpMap);
                for (; origPartIndex < origLineParts.length; origPartIndex++) {
                    if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                        newMLine.append(" ").append(origLineParts[origPartIndex]);
                    }
                }
                lines[mLineIndex] = newMLine.toString();
                Log.d("Conversation", "Change media description: " + lines[mLineIndex]);
            } else {
                Log.e("Conversation", "Wrong SDP media description format: " + lines[mLineIndex]);
            }
            // Rebuilt with a CRLF after each line, the same way as in preferCodec.
            StringBuilder newSdpDescription = new StringBuilder();
            for (String line : lines) {
                newSdpDescription.append(line).append("\r\n");
            }
        return newSdpDescription.toString();

    }

    /**
     * Callbacks for conversation events.
     */
    public interface Listener {
        /**
         * 拔号成功连接好之后的回调
         *
         * @param room
         */
        void onConnected(Conversation room);

        /**
         * 连接失败的回调
         *
         * @param room
         * @param e
         */
        void onConnectFailed(Conversation room, VideoException e);

        /**
         * 断开的回调
         *
         * @param room
         * @param e
         */
        void onDisconnected(Conversation room, VideoException e);

        /**
         * 远端音视频流添加
         *
         * @param room
         * @param participant
         */
        void onParticipantConnected(Conversation room, Participant participant);


        /**
         * 远端音视频流移除
         *
         * @param room
         * @param participant
         */
        void onParticipantDisconnected(Conversation room, Participant participant);

        /**
         * 会话结束的回调
         *
         * @param room
         * @param e
         */
        void onConversationEnded(Conversation room, VideoException e);

        /**
         * 参与者连接失败的回调
         *
         * @param room
         * @param participant
         * @param e
         */
        void onFailedToConnectParticipant(Conversation room, Participant participant, VideoException e);
    }

}
