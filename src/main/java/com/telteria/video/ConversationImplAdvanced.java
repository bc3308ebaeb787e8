/*
 * Runs this device's side of a multi-party video conversation in which all signaling goes through
 * messages pushed to the conversation's messages node and addressed to "server". Once a uid other
 * than the local one appears under the users node, the object joins as publisher with its own sid.
 * The server's join-success then starts the publish connection, whose offer, answer and ICE
 * candidates travel as messages. Each new-publisher message gets a fresh sid and a listener join,
 * and the server's offer for that sid creates a subscribe connection that answers back.
 * Connections share one map keyed by uid, a Handler moves stream arrivals and a repeating
 * keep-alive onto its looper thread, and cast messages start, switch or stop a broadcast whose
 * results reach a callback.
 */
package com.telteria.video;

import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.video.bean.Config;
import com.telteria.video.bean.MeetingCastResult;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;
import com.telteria.video.listener.ConversationCompleteListener;
import com.telteria.video.listener.InviteStateListener;
import com.telteria.video.listener.MeetingCastCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * A conversation between multiple participants
 * 广播式多人会话
 */
class ConversationImplAdvanced extends Conversation {
    /**
     * Keep-alive interval in milliseconds, 30000 ms being 30 s; it is both the delay before the
     * first keep-alive after join-success and the gap between later ones.
     */
    public static final int POST_DELAY_MS = 30000;
    /**
     * Passed unchanged into each OutgoingInvite built by invite.
     */
    private String mMode;

    private Conversation.Listener mConversationListener;
    /**
     * Root reference; every path used here is built under "video/conversations/<conversationId>/",
     * except the publishList path in unPublish.
     */
    private SyncReference mRef;
    private ConversationCompleteListener mCompleteListener;

    private String mConversationId;

    private Map<String, Participant> participantMap = new HashMap<>();

    private PeerConnectionFactory mFactory;
    private Config mConfig;
    private String mUid;
    /**
     * Publish connection, created on join-success; signaling for it is matched by sidPublish, and
     * it is also stored in peerConnectionMap under the local uid.
     */
    private PeerConnection pcPublish;
    /**
     * Every sid this object has joined with: the publish sid first, then one per new-publisher
     * message. Nothing removes entries, so keep-alives cover all of them, and the candi case uses
     * the list to accept only known subscribe sids.
     */
    private List<String> sessionIdList = new ArrayList<>();
    /**
     * Points at the same messages node as the path built in setSessionRoomListener and sendJoin;
     * the cast methods push through it, and disconnect detaches the signaling listener from it.
     */
    private SyncReference messageRef;
    private List<String> senderIdList = new ArrayList<>();
    private RemoteStream mRemoteStream;
    private LocalStream mLocalStream;
    /**
     * One connection per uid: the publish connection under the local uid and each subscribe
     * connection under the sender id taken from newPublisherMap. The size check on user removal
     * depends on the publish connection sharing this map.
     */
    private Map<String, PeerConnection> peerConnectionMap = new HashMap<>();
    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * constructs this object, so the listener calls below run there even when the message was sent
     * from a WebRTC callback thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by a subscribe connection's onAddStream; obj is the RemoteStream whose
                // media stream has just been set.
                case 1:
                    RemoteStream stream = (RemoteStream) msg.obj;
                    Participant participant = new Participant(stream.getUid(), stream);
                    mConversationListener.onParticipantConnected(ConversationImplAdvanced.this, participant);
                    break;
                // Keep-alive tick: the runnable sends the keep-alives and posts this message
                // again, which keeps the loop going until disconnect clears the queue.
                case 2:
                    runnable.run();
                    break;
            }
        }
    };

    /**
     * Both listeners are kept in fields so that disconnect can detach them from the nodes they
     * were added to.
     */
    private ChildEventListener onSignalingChangedListener;

    private ChildEventListener onUsersChangedListener;

    private RemoteStream remoteStream;

    /**
     * Any failure to register or to validate happens here, so a caller sees either a working
     * object or an IllegalArgumentException that comes after the error has already gone to
     * completeListener.
     */
    ConversationImplAdvanced(String conversationId, LocalStream localMediaStream, SyncReference ref, String uid, String mode, ConversationCompleteListener completeListener) {
        mMode = mode;
        mConversationId = conversationId;
        this.conversationId = conversationId;
        mRef = ref;
        messageRef = mRef.child("video/conversations/" + mConversationId + "/messages");
        mConfig = ConversationClient.getConfig();
        mFactory = PeerFactoryProvider.getFactory();
        mCompleteListener = completeListener;
        mLocalStream = localMediaStream;
        // The uid is set on the local stream before it is checked, so an empty uid still reaches
        // the stream before the constructor throws.
        mLocalStream.setUid(uid);
        // An empty or null uid is reported through the complete listener first and then thrown,
        // and no listener has been registered by then.
        if (TextUtils.isEmpty(uid)) {
            mCompleteListener.onError(new VideoException(VideoExceptionCode.VIDEO_INVALID_ARGUMENT, "Invalid argument .Argument invitorUid can not be null. "));
            throw new IllegalArgumentException("uid不能为空");
        }
        mUid = uid;

        // The signaling listener is attached before the users listener, whose callbacks send the
        // first join, so the server's replies have a listener once any join is sent.
        setSessionRoomListener();
        // A push key serves as a fresh sid; it labels every publish message and is the first entry
        // of sessionIdList.
        sidPublish = ref.push().getKey(); // sid's relation with peer connection
        sessionIdList.add(sidPublish);
        onUsersChangedListener = mRef.child("video/conversations/" + mConversationId + "/users").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String uidAdd = dataSnapshot.getKey();
                // The first uid other than the local one triggers a single publisher join;
                // isPublished keeps later additions from sending another.
                if (!mUid.equals(uidAdd) && isPublished == false) {
                    sendJoin(mUid, true, null, sidPublish);
                    isPublished = true;
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only remote users that have a subscribe connection in the map produce a
                // disconnect callback. Their connection, stored stream and newPublisherMap entry
                // are all dropped before the listener is told.
                String uidRemoved = dataSnapshot.getKey();
                if (!mUid.equals(uidRemoved)) {
                    PeerConnection pcSubscribe = peerConnectionMap.get(uidRemoved);
                    if (pcSubscribe != null) {
                        MediaStream subscribeStream = mediaStreamMap.get(uidRemoved);
                        // A user can leave before their stream was added.
                        if (subscribeStream != null) {
                            pcSubscribe.removeStream(subscribeStream);
                        }
                        pcSubscribe.close();
                        peerConnectionMap.remove(uidRemoved);
                        mediaStreamMap.remove(uidRemoved);
                        String senderId = "";
                        // Reverse lookup: newPublisherMap maps sid to sender id, so the entry
                        // whose value is the removed uid gives back the sid that was used to
                        // subscribe to it.
                        Set<Map.Entry<String, String>> entries = newPublisherMap.entrySet();
                        for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext(); ) {
                            Map.Entry<String, String> entry = it.next();
                            if (entry.getValue().equals(uidRemoved)) {
                                senderId = entry.getKey();
                                break;
                            }
                        }
                        // If no entry matched, senderId is still "" and this removal does nothing.
                        newPublisherMap.remove(senderId);
                        // The stream handed to onParticipantDisconnected may carry a null media
                        // stream when the user left before onAddStream; its sender id is the
                        // subscribe sid.
                        RemoteStream removedStream = new RemoteStream();
                        removedStream.setMediaStream(subscribeStream);
                        removedStream.setUid(uidRemoved);
                        removedStream.setSenderId(senderId);
                        Participant participant = new Participant(uidRemoved, removedStream);
                        mConversationListener.onParticipantDisconnected(ConversationImplAdvanced.this, participant);
                    }
                }
                // Runs for every removal, including the local uid. For example, with the local
                // publish connection and one subscription the map has size 2; removing that
                // subscriber leaves size 1 and the conversation is reported as ended.
                if (peerConnectionMap.size() == 1) {
                    mConversationListener.onConversationEnded(ConversationImplAdvanced.this, null);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(SyncError telteriaError) {

            }
        });
    }

    @Override
    public void invite(Set<String> participantId) throws IllegalArgumentException {

        Iterator<String> iterator = participantId.iterator();
        if (iterator.hasNext()) {
            String next = participantId.iterator().next();
            OutgoingInvite outgoingInvite = new OutgoingInvite(new OutgoingInvite.OutgoingParam.Builder()
                    .videoReference(mRef.child("video")).userId(mUid).participantId(next)
                    .conversationId(mConversationId).mode(mMode).inviteStateListener(new InviteStateListener() {

                @Override
                public void onAccepted(String remoteUid) {

                }

                @Override
                public void onRejected(String remoteUid) {

                }

                @Override
                public void onAccepting(String remoteUid) {

                }
            }).build());

        } else {
            throw new IllegalArgumentException("参与者列表不能为空");
        }

    }

    @Override
    public void disconnect() {
        // The users and signaling listeners are removed first, so nothing acts on the connections
        // closed below.
        mRef.child("video/conversations/" + mConversationId + "/users").removeEventListener(onUsersChangedListener);
        messageRef.removeEventListener(onSignalingChangedListener);
        // Closes the publish connection found under the local uid and removes the publishList
        // entry; the empty listener means no result is reported.
        unPublish(mLocalStream, new CompleteListener() {
            @Override
            public void onCompleted(VideoException videoException) {

            }
        });
        if (remoteStream != null) {
            unSubscribe(remoteStream, new CompleteListener() {
                @Override
                public void onCompleted(VideoException videoException) {

                }
            });
        }
        // remoteStream is only the latest subscription: every other subscribe connection is
        // closed too.
        for (PeerConnection pc : peerConnectionMap.values()) {
            pc.close();
        }

        // Removing the local user node lets other instances listening on the same users node see
        // this uid leave.
        mRef.child("video/conversations/" + mConversationId + "/users/" + mUid).removeValue();
        // Drops both the pending keep-alive tick and any participant-connected messages not yet
        // handled, so the repeating loop stops.
        mHandler.removeCallbacksAndMessages(null);

    }

    private Set<String> listenerSet = new HashSet<>();
    private Map<String, String> newPublisherMap = new ArrayMap<>(); // key is sidSub, value is sender_id
    /**
     * Generated once in the constructor; never replaced, so every message for the publish
     * connection carries the same sid.
     */
    private String sidPublish;

    /**
     * Builds the signaling listener and attaches it to the messages node. Each added message is a
     * map of strings dispatched on its "type"; unknown types fall through the switch and are
     * ignored.
     */
    private void setSessionRoomListener() {
        onSignalingChangedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Map<String, String> value = (Map<String, String>) dataSnapshot.getValue();
                // Messages for other uids are skipped, and "*" marks a message meant for every
                // participant.
                if (mUid.equals(value.get("to")) || "*".equals(value.get("to"))) {

                    switch (value.get("type")) {
                        // Reply to startCast, switchParticipant or stopCast. A "failure" result
                        // goes to onError with the operation named; any other result is dispatched
                        // on the operation.
                        case "cast-result":
                            String result = value.get("result");
                            if ("failure".equals(result)) {
                                meetingCastCallback.onError(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_SWITCH_FAILED, "MeetingCast switch participant failed." + value.get("operation") + " " + value.get("result")));
                                // This break leaves the outer switch, so a failed result never
                                // reaches the operation switch.
                                break;
                            }
                            switch (value.get("operation")) {
                                case "cast-up":
                                    // Only cast-up carries URLs, taken from meetingUrlMap as
                                    // filled by the last startCast.
                                    final MeetingCastResult meetingCastResult = new MeetingCastResult("cast-up", value.get("result"), meetingUrlMap, value.get("caster"));
                                    meetingCastCallback.onSuccess(meetingCastResult);
                                    break;
                                case "cast-down":
                                    MeetingCastResult meetingCastResultdown = new MeetingCastResult("cast-down", value.get("result"), null, value.get("caster"));
                                    meetingCastCallback.onSuccess(meetingCastResultdown);
                                    break;
                                case "cast-change":
                                    MeetingCastResult meetingCastResultSwitch = new MeetingCastResult("cast-change", value.get("result"), null, value.get("caster"));
                                    meetingCastCallback.onSuccess(meetingCastResultSwitch);
                                    break;
                            }
                            break;
                        // Only the join for the publish sid starts publishing; listener joins get
                        // no action here because the server follows them with an offer.
                        case "join-success":
                            if (value.get("sid").equals(sidPublish)) {
                                publish(mLocalStream, new CompleteListener() {
                                    @Override
                                    public void onCompleted(VideoException videoException) {

                                    }
                                });
                                // The keep-alive loop starts with the first join-success for the
                                // publish sid and then reschedules itself through case 2 of the
                                // handler.
                                mHandler.sendEmptyMessageDelayed(2, POST_DELAY_MS);
                            }
                            break;
                        // Announces a stream to subscribe to: a new sid is made for it, remembered
                        // for keep-alives and candidate routing, mapped to the sender id, then
                        // joined as listener.
                        case "new-publisher":
                            final String senderId = value.get("sender_id");
                            listenerSet.add(senderId);
                            String sidSub = mRef.push().getKey();
                            Log.d("chaih1", "new-publisher sidSub:: " + sidSub);
                            sessionIdList.add(sidSub);
                            newPublisherMap.put(sidSub, senderId);
                            // The join names the sender id in listen_to; the server's later offer
                            // carries sidSub, which is how the offer case finds the sender again.
                            sendJoin(mUid, false, senderId, sidSub);
                            break;
                        // The server offers a stream for a subscribe sid. A subscribe connection
                        // is created, the offer is set as its remote description, and only after
                        // that succeeds is an answer created and sent.
                        case "offer":
                            final String sidSubscrib = value.get("sid");
                            Log.d("chaih1", "offer sidSubscrib::" + sidSubscrib);
                            SessionDescription sessionDescription = stringToSessionDescription(value.get("sdp"));
                            // remoteStream is overwritten by each offer, so disconnect unsubscribes
                            // the most recently offered stream and closes the other connections.
                            remoteStream = new RemoteStream();
                            // The uid looked up here is the key that subscribe uses in
                            // peerConnectionMap, so the listener below must use the same lookup to
                            // find the connection it just created.
                            remoteStream.setUid(newPublisherMap.get(sidSubscrib));
                            remoteStream.setSenderId(sidSubscrib);
                            // subscribe creates and registers the peer connection before calling
                            // its listener, so the remote offer is applied only once the connection
                            // exists.
                            subscribe(remoteStream, new CompleteListener() {
                                @Override
                                public void onCompleted(VideoException videoException) {
                                    final PeerConnection pcSubscribe = peerConnectionMap.get(newPublisherMap.get(sidSubscrib));
                                    pcSubscribe.setRemoteDescription(new SdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription sessionDescription) {

                                        }

                                        @Override
                                        public void onSetSuccess() {
                                            Log.d("wild-video", "pcSubscribe::setRemoteDescription success");
                                            // The answer can only be created once the remote offer
                                            // is set, so it is sent from this success callback.
                                            sendAnswer(pcSubscribe, mUid, "server", sidSubscrib);
                                        }

                                        @Override
                                        public void onCreateFailure(String s) {

                                        }

                                        @Override
                                        public void onSetFailure(String s) {

                                        }
                                    }, sessionDescription);
                                }
                            });
                            break;

                        // Subscribe connections receive offers and send answers, so only the
                        // publish sid expects an answer; answers for other sids, or ones that fail
                        // to parse, are ignored.
                        case "answer":
                            SessionDescription answerPublisher = stringToSessionDescription(value.get("sdp"));
                            if (answerPublisher != null) {
                                if (value.get("sid").equals(sidPublish)) {
                                    pcPublish.setRemoteDescription(new SdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription sessionDescription) {

                                        }

                                        @Override
                                        public void onSetSuccess() {
                                            Log.d("wild-video", "pcPublish::setRemoteDescription success");
                                        }

                                        @Override
                                        public void onCreateFailure(String s) {

                                        }

                                        @Override
                                        public void onSetFailure(String s) {

                                        }
                                    }, answerPublisher);
                                }
                            }
                            break;
                        // Candidates for the publish sid go to pcPublish; candidates for a known
                        // subscribe sid go to the connection keyed by that sid's sender id;
                        // unknown sids are dropped.
                        case "candi":
                            String sid = value.get("sid");
                            try {

                                // The candidate is a JSON string in the format sendCandi writes:
                                // sdpMid, sdpMLineIndex and candidate.
                                String strCandi = (String) dataSnapshot.child("candi").getValue();
                                JSONObject map = new JSONObject(strCandi);
                                // sdpMLineIndex is cast to Integer, which matches how JSONObject
                                // parses a small whole number.
                                IceCandidate iceCandidate = new IceCandidate((String) map.get("sdpMid"), (Integer) map.get("sdpMLineIndex"), (String) map.get("candidate"));
                                if (sid.equals(sidPublish)) { // publish refer here
                                    pcPublish.addIceCandidate(iceCandidate);
                                } else if (sessionIdList.contains(sid)) {
                                    // subscribe refer here; subscribe connections are keyed by the publisher's uid
                                    PeerConnection pcCandi = peerConnectionMap.get(newPublisherMap.get(sid));
                                    pcCandi.addIceCandidate(iceCandidate);
                                }
                            } catch (Exception e) {
                                Log.d("wild-video-add", "addIceCandidate Exception::" + e);
                                e.printStackTrace();
                            }

                            break;
                    }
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
        // Same messages node as messageRef; disconnect detaches through messageRef.
        mRef.child("video/conversations/" + mConversationId + "/messages").addChildEventListener(onSignalingChangedListener);
    }

    private boolean isPublished = false;// avoid publish twice

    /**
     * Called from join-success. It creates the publish connection and adds the local stream, and
     * the offer goes out from onRenegotiationNeeded, which WebRTC fires after the stream is added.
     * The complete listener is not called.
     */
    private void publish(LocalStream localMediaStream, final CompleteListener completeListener) {
        // unPublish later reads this sender id as the session id of the publishList entry it
        // removes.
        localMediaStream.setSenderId(mUid);
        MediaConstraints mediaConstraints = new MediaConstraints();
        List<PeerConnection.IceServer> iceServers = mConfig.getIceServers();
        if (pcPublish != null) {
            pcPublish = null;
        }
        pcPublish =  mFactory.createPeerConnection(iceServers, mediaConstraints, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d("wild-video", "onSignalingChange::" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d("wild-video", "onIceConnectionChange::" + iceConnectionState);
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {

                }
                if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {

                }
                if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {

                }

            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d("wild-video", "onIceConnectionReceivingChange::" + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d("wild-video", "onIceGatheringChange::" + iceGatheringState);
            }

            // Each local candidate is sent as a publisher candidate under the publish sid.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d("wild-video", "onIceCandidate::" + iceCandidate);
                sendCandi(mUid, "server", sidPublish, true, iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d("wild-video", "onIceCandidatesRemoved::" + iceCandidates);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d("wild-video", "onAddStream::" + mediaStream);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {

            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d("wild-video", "onDataChannel::" + dataChannel);
            }

            // Sends the offer for the publish sid whenever WebRTC asks for negotiation, including
            // the first time the stream is added.
            @Override
            public void onRenegotiationNeeded() {
                Log.d("wild-video", "onRenegotiationNeeded::");
                sendOffer(pcPublish, mUid, "server", sidPublish);
            }
        });

        pcPublish.addStream(localMediaStream.getMediaStream());//本地流
        // The publish connection is stored under the local uid, which is the key unPublish and the
        // size check on user removal rely on.
        peerConnectionMap.put(mUid, pcPublish);

    }

    /**
     * Looks up the connection by the stream's uid, the key publish used. If publish never ran, no
     * connection is found, but the publishList removal still happens. The complete listener is not
     * called.
     */
    private void unPublish(LocalStream localMediaStream, CompleteListener completeListener) {

        String senderId = localMediaStream.getUid();
        String sessionId = localMediaStream.getSenderId();
        PeerConnection pc = peerConnectionMap.get(senderId);
        if (pc != null) {
            pc.removeStream(localMediaStream.getMediaStream());
            pc.close();
            pc = null;
        }
        mRef.child("conversations/" + mConversationId + "/publishList/" + sessionId).removeValue();
    }


    // Written on the WebRTC thread (onAddStream) and read on the main thread (user removal).
    private Map<String, MediaStream> mediaStreamMap = Collections.synchronizedMap(new ArrayMap<String, MediaStream>());

    /**
     * Creates one receiving connection for a remote stream, keyed by its uid, with its local
     * candidates sent as listener candidates under the stream's sender id, which holds the
     * subscribe sid.
     */
    private void subscribe(final RemoteStream remoteMediaStream, final CompleteListener completeListener) {
        final String remoteUid = remoteMediaStream.getUid();
        final String sessionId = remoteMediaStream.getSenderId();
        MediaConstraints mediaConstraints = new MediaConstraints();
        List<PeerConnection.IceServer> iceServers = mConfig.getIceServers();
        PeerConnection pcSubscribe = mFactory.createPeerConnection(iceServers, mediaConstraints, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d("wild-video", "acceptStream onSignalingChange::" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d("wild-video", "acceptStream onIceConnectionChange::" + iceConnectionState);

                // A failed ICE connection is reported to the conversation listener with the
                // participant it was meant for; the connection stays in the map.
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    Participant participant = new Participant(remoteUid, remoteMediaStream);
                    mConversationListener.onFailedToConnectParticipant(ConversationImplAdvanced.this, participant, new VideoException(VideoExceptionCode.VIDEO_PARTICIPANT_CONNECTION_FAILED, "Participant connection failed."));
                }

            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d("wild-video", "acceptStream onIceConnectionReceivingChange::" + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d("wild-video", "acceptStream onIceGatheringChange::" + iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d("wild-video", "acceptStream onIceCandidate::" + iceCandidate);
                // A null candidate is skipped, so only real candidates are sent.
                if (iceCandidate != null) {
                    sendCandi(mUid, "server", sessionId, false, iceCandidate);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d("wild-video", "acceptStream onIceCandidatesRemoved::" + iceCandidates);
            }


            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d("wild-video", "acceptStream onAddStream::" + mediaStream);
                // Stored under the same uid the connection is keyed by, so user removal can detach
                // this stream.
                mediaStreamMap.put(remoteMediaStream.getUid(), mediaStream);
                // mRemoteStream keeps the most recently added stream; the handler builds the
                // Participant from the stream the message carries.
                mRemoteStream = remoteMediaStream;
                mRemoteStream.setMediaStream(mediaStream);
                // The callback arrives off the handler's thread, so the participant-connected
                // event goes through the handler as message 1.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = remoteMediaStream;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d("wild-video", "acceptStream onRemoveStream::" + mediaStream);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d("wild-video", "acceptStream onDataChannel::" + dataChannel);
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d("wild-video", "acceptStream onRenegotiationNeeded::");
            }
        });
        // Registered before the listener runs, which is what lets the offer case's listener look
        // the connection up.
        peerConnectionMap.put(remoteUid, pcSubscribe);
        // The listener is called synchronously once the connection is registered; no network work
        // has completed at this point.
        completeListener.onCompleted(null);
    }

    /**
     * Closes the connection for the stream's uid if there is one, then closes the RemoteStream
     * whatever the lookup found. The complete listener is not called.
     */
    private void unSubscribe(RemoteStream remoteMediaStream, CompleteListener completeListener) {
        String remoteUid = remoteMediaStream.getUid();
        PeerConnection pc = peerConnectionMap.get(remoteUid);
        if (pc != null) {
            pc.removeStream(remoteMediaStream.getMediaStream());
            pc.close();
            pc = null;
        }
        remoteMediaStream.close();
    }

    /**
     * Pushes a join to the server for the given sid. Publisher joins carry only ptype; listener
     * joins also name the sender to listen to. Write errors are ignored.
     */
    private void sendJoin(String uid, boolean publisher, String senderIdToSubscribe, final String sid) {

        Map<String, Object> json = new HashMap<>();
        json.put("from", uid);
        json.put("to", "server");
        json.put("type", "join");
        json.put("sid", sid);
        if (!publisher) {
            json.put("ptype", "listener");
            json.put("listen_to", senderIdToSubscribe);
        } else {
            json.put("ptype", "publisher");
        }

        mRef.child("video/conversations/" + mConversationId + "/messages").push().setValue(json, new SyncReference.CompletionListener() {
            @Override
            public void onComplete(SyncError telteriaError, SyncReference telteriaRef) {

            }
        });
    }

    /**
     * Sends one keep-alive message per sid in the list, so n joined sids give n pushes each tick;
     * failed writes are only logged.
     */
    private void sendKeepAlive(List<String> sessionIdList) {

        for (String sid : sessionIdList) {
            final Map<String, Object> json = new HashMap<>();
            json.put("from", mUid);
            json.put("sid", sid);
            json.put("to", "server");
            json.put("type", "keep-alive");
            mRef.child("video/conversations/" + mConversationId + "/messages").push().setValue(json, new SyncReference.CompletionListener() {
                @Override
                public void onComplete(SyncError telteriaError, SyncReference telteriaRef) {
                    if (telteriaError != null) {
                        Log.d("chaih", "send keep alive error:" + telteriaError.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Creates an offer, sets it as the local description, and pushes it only after that set
     * succeeds; creation and set failures are ignored. The message is always addressed to
     * "server".
     */
    private void sendOffer(final PeerConnection peerConnection, final String from, final String to, final String sid) {
        Log.d("wild-video", "peerConnection sendOffer ...");
        MediaConstraints mediaConstraints = new MediaConstraints();
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                Log.d("wild-video", "peerConnection sendOffer onCreateSuccess...");
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("wild-video", "pcPublish::setLocalDescription success");
                        Map<String, Object> json = new HashMap<>();
                        json.put("from", from);
                        json.put("to", "server");
                        json.put("type", "offer");
                        json.put("sid", sid);
                        // The sdp field is itself a JSON string holding type and sdp, the format
                        // stringToSessionDescription parses.
                        JSONObject offerMap = new JSONObject();
                        try {
                            offerMap.put("type", "offer");
                            offerMap.put("sdp", sessionDescription.description);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        json.put("sdp", offerMap.toString());
                        mRef.child("video/conversations").child(mConversationId + "/messages").push().setValue(json);

                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, sessionDescription);
            }


            @Override
            public void onSetSuccess() {
                Log.d("wild-video", "peerConnection sendOffer onSetSuccess...");
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, mediaConstraints);
    }


    /**
     * Mirror of sendOffer for the subscribe side: the answer is pushed only after it is set as the
     * local description, addressed to "server", under the subscribe sid.
     */
    private void sendAnswer(final PeerConnection peerConnection, final String from, final String sendTo, final String sid) {
        Log.d("wild-video", "sendAnswer");
        MediaConstraints mediaConstraints = new MediaConstraints();
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("wild-video", "pcSubscrib::setLocalDescription success");
                        Map<String, Object> json = new HashMap<>();
                        json.put("from", from);
                        json.put("to", "server");
                        json.put("type", "answer");
                        json.put("sid", sid);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", "answer");
                            jsonObject.put("sdp", sessionDescription.description);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        json.put("sdp", jsonObject.toString());
                        mRef.child("video/conversations").child(mConversationId + "/messages").push().setValue(json);
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, sessionDescription);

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
        }, mediaConstraints);

    }

    /**
     * Publishes one local candidate to the server under the given sid; ptype tells the server
     * which side of the sid it belongs to. The to argument is not used: the message always goes to
     * "server".
     */
    private void sendCandi(String uid, String to, String sid, boolean publisher, IceCandidate iceCandidate) {
        Map<String, Object> json = new HashMap<>();
        json.put("from", uid);
        json.put("to", "server");
        json.put("sid", sid);
        if (publisher) {
            json.put("ptype", "publisher");
        } else {
            json.put("ptype", "listener");
        }
        json.put("type", "candi");

        // These keys match the ones the candi case reads back.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jsonObject.put("candidate", iceCandidate.sdp);
            jsonObject.put("sdpMid", iceCandidate.sdpMid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        json.put("candi", jsonObject.toString());

        mRef.child("video/conversations").child(mConversationId + "/messages").push().setValue(json);
    }

    /**
     * Parses the JSON string that sendOffer and sendAnswer write, or one the server sends in the
     * same format.
     */
    private SessionDescription stringToSessionDescription(String strJson) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> map = null;
        try {
            map = mapper.readValue(strJson, Map.class);
            String sdp = map.get("sdp");
            String type = map.get("type");
            // For example, a type of "answer" with some sdp text gives a description of type
            // ANSWER holding that text.
            return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each run sends the keep-alives and queues the next tick after POST_DELAY_MS, so it repeats
     * every 30 s until disconnect clears the handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive(sessionIdList);
            mHandler.sendEmptyMessageDelayed(2, POST_DELAY_MS);
        }
    };

    @Override
    public void setConversationListener(Listener conversationListener) {
        mConversationListener = conversationListener;
    }

    /**
     * Set through setMeetingCastListener and called from the cast-result case without a null
     * check.
     */
    private MeetingCastCallback meetingCastCallback;


    /**
     * Asks the server to start a broadcast from caster. Only the joined url is sent; the RTMP and
     * HLS URLs are kept for the cast-up success result.
     */
    void startCast(final String caster, final Map<String, String> urlMap) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("caster", caster);
        map.put("from", mUid);
        map.put("to", "server");
        map.put("type", "cast-up");
        // Each base gets "/" plus the conversation id: a url of "U" with id "c1" gives "U/c1", and
        // a missing key gives "null/c1".
        String url = urlMap.get("url") + "/" + mConversationId;
        String rtmpUrl = urlMap.get("rtmpUrl") + "/" + mConversationId;
        String hlsUrl = urlMap.get("hlsUrl") + "/" + mConversationId;
        // Overwrites the entries from any earlier startCast; the map is shared with the
        // MeetingCastResult built on success.
        meetingUrlMap.put("rtmp", rtmpUrl);
        meetingUrlMap.put("hls", hlsUrl);
        Log.d("wild-video", "mediapush url:" + url + "mediapush rtmpUrl:" + rtmpUrl);
        map.put("url", url);
        messageRef.push().setValue(map);

    }

    /**
     * Asks the server to make another participant the caster; the outcome arrives as a cast-result
     * with operation cast-change.
     */
    void switchParticipant(String participant) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("caster", participant);
        map.put("from", mUid);
        map.put("to", "server");
        map.put("type", "cast-change");
        messageRef.push().setValue(map);
    }

    /**
     * Asks the server to end the broadcast; the outcome arrives as a cast-result with operation
     * cast-down and no URLs.
     */
    void stopCast() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("from", mUid);
        map.put("to", "server");
        map.put("type", "cast-down");
        messageRef.push().setValue(map);
    }


    /**
     * Filled by startCast under "rtmp" and "hls" and passed into the cast-up success result.
     */
    private Map<String, String> meetingUrlMap = new ArrayMap<>();


    /**
     * Replaces any earlier callback; only the latest one receives cast results.
     */
    void setMeetingCastListener(MeetingCastCallback castCallBack) {
        meetingCastCallback = castCallBack;
    }
}
