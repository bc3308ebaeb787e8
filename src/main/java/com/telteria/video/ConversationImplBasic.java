/*
 * Runs a two-party WebRTC video conversation, using a sync database reference as the signaling
 * channel. The constructor watches the conversation's users node: when a user other than the local
 * uid appears, publish builds a sending peer connection whose renegotiation writes an offer to the
 * messages node. The messages listener handles entries addressed to this uid or to "*": an offer
 * builds a receiving connection and replies with an answer, an answer completes the sending side,
 * and candidates are routed by session id. The two connections, their session ids and
 * mParticipantId are fields shared by all of these callbacks, and the remote stream reaches the
 * conversation listener through a Handler.
 */
package com.telteria.video;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.video.bean.Config;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;
import com.telteria.video.listener.ConversationCompleteListener;
import com.telteria.video.listener.InviteStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * 房间的实现类
 */

class ConversationImplBasic implements Conversation {
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this object, so onAddStream's empty message makes onParticipantConnected run there rather
     * than on the thread delivering peer connection callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message carries no data; mParticipantId and mRemoteStream are read when it is
            // handled, so they hold whatever the latest offer and stream set.
            Participant participant = new Participant(mParticipantId, mRemoteStream);
            mConversationListener.onParticipantConnected(ConversationImplBasic.this, participant);
        }
    };
    /**
     * Read by the handler without a null check, so setConversationListener has to be called before
     * a remote stream arrives.
     */
    private Conversation.Listener mConversationListener;
    private String mMode;
    private Map<String, Participant> participantMap = new HashMap<>();
    private LocalStream mLocalStream;
    /**
     * Set afresh on every remote onAddStream and read only by the handler.
     */
    private RemoteStream mRemoteStream;
    /**
     * Root reference; every signaling path is built beneath it.
     */
    private SyncReference mRef;
    /**
     * The local user's id, taken from invitorUid; it fills "from" on outgoing messages and decides
     * which incoming messages are for this client.
     */
    private String mUid;
    private String mParticipantId;//被邀请者的id
    private Config mConfig;
    /**
     * Names this conversation's node under video/conversations, which holds both users and
     * messages.
     */
    private String mConversationId;
    private ConversationCompleteListener mCompleteListener;




    /**
     * Invalid input is reported and thrown before any listener is registered, so a rejected
     * conversation never watches the database; the completion listener must be non-null because it
     * is used for that report.
     */
    ConversationImplBasic(String conversationId,  LocalStream stream, SyncReference ref,
                          String invitorUid, String mode, ConversationCompleteListener listener) {
        this.mMode = mode;
        mConversationId = conversationId;
        mRef = ref;
        // The config supplies the ICE server list used by both publish and subscribe.
        mConfig = ConversationClient.getConfig();
        mFactory = PeerConnectionFactoryHolder.getPeerConnectionFactory();
        this.mCompleteListener = listener;
        mLocalStream = stream;
        mLocalStream.setUid(mUid);
        // TextUtils.isEmpty rejects both null and "", and the error goes to the completion
        // listener before the exception is thrown.
        if (!TextUtils.isEmpty(invitorUid)) {
            mUid = invitorUid;
        } else {
            mCompleteListener.onError(new VideoException(VideoExceptionCode.VIDEO_INVALID_ARGUMENT, "Invalid argument .Argument invitorUid can not be null. "));
            throw new IllegalArgumentException("uid不能为空");
        }
        // Every user under the conversation other than mUid triggers a new publish; a second
        // participant replaces mParticipantId and pcPublish, and offers then go only to the latest
        // one.
        onUsersChangedListener = mRef.child("video/conversations/" + mConversationId + "/users")
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // The child key is taken as the user id; the local user's own entry is
                        // skipped so it never publishes to itself.
                        if (!mUid.equals(dataSnapshot.getKey())) {//这里主要是为了对主播和参与者的区分
                            mParticipantId = dataSnapshot.getKey();
                            publish(mLocalStream, new CompleteListener() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(VideoException error) {

                                }
                            });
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
                    public void onCancelled(SyncError syncError) {

                    }
                });

        // Signaling messages are watched only after the users listener is in place; both stay
        // registered until disconnect.
        setSessionRoomListener();

    }


    @Override
    public void setConversationListener(Listener listener) {
        mConversationListener = listener;
    }

    /**
     * An empty set is rejected; otherwise the whole set goes to OutgoingInvite while the map
     * stores it under one id only.
     */
    @Override
    public void invite(Set<String> participantId) throws IllegalArgumentException {
        Iterator<String> iterator = participantId.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("参与者列表不能为空");
        }


        // A new iterator returns the same first element, so for {"a", "b"} the invite is stored
        // under whichever id the set yields first.
        String pId = participantId.iterator().next();
        OutgoingInvite outgoingInvite = new OutgoingInvite(mRef, mUid, participantId,
                mConversationId, mMode, new InviteStateListener() {
            @Override
            public void onAccepted(String pId) {

            }

            @Override
            public void onRejected(String pId) {

            }

            @Override
            public void onAccepting(String pId) {

            }
        });
        // Inviting again with the same first id replaces the earlier OutgoingInvite in the map.
        outgoingInviteMap.put(pId, outgoingInvite);
    }

    @Override
    public void disconnect() {
        // The users and signaling listeners are removed first, so the closed conversation no
        // longer reacts to later users or messages.
        mRef.child("video/conversations/" + mConversationId + "/users").removeEventListener(onUsersChangedListener);
        mRef.child("video/conversations/" + mConversationId + "/messages").removeEventListener(onSignalingChangedListener);
        // unPublish finds the sending connection by sidPublish, closes it and removes this
        // sender's publishList entry.
        unPublish(mLocalStream, new CompleteListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(VideoException error) {

            }
        });

        // 还没有收到远端offer时没有可取消的订阅
        if (remoteStream != null) {
            unSubscribe(remoteStream, new CompleteListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(VideoException error) {

                }
            });
        }
    }

    /**
     * Keyed by the first id of each invited set.
     */
    private Map<String, OutgoingInvite> outgoingInviteMap = new ArrayMap<>();

    /**
     * Holds sending connections under their sidPublish and receiving connections under the remote
     * uid, so both kinds of key share one map.
     */
    private Map<String, PeerConnection> peerConnectionMap = new HashMap<>();


    private String sidSubscrib;//当前会话的sessionId
    private String sidPublish;//当前会话的sessionId
    /**
     * The current subscription; it stays null until the first offer arrives.
     */
    private RemoteStream remoteStream;
    /**
     * Both listener handles are kept so disconnect can detach them from the same paths.
     */
    private ChildEventListener onSignalingChangedListener;
    private ChildEventListener onUsersChangedListener;
    private void setSessionRoomListener() {//session房间的监听器
        onSignalingChangedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Messages written by sendOffer, sendAnswer and sendCandi are flat maps with from,
                // to, type and sid, plus either sdp or candi.
                Map<String, String> value = (Map<String, String>) dataSnapshot.getValue();
                // A message addressed to the participant fails this test here, so this client's
                // own outgoing messages are skipped.
                if (mUid.equals(value.get("to")) || "*".equals(value.get("to"))) {
                    Log.d("chaih", "signaling onChildAdded" + value.get("to"));
                    switch (value.get("type")) {
                        case "offer":
                            // The offer's sid is stored before the connection is built, so the
                            // answer and the subscriber's candidates carry it and incoming
                            // candidates can be matched to pcSubscribe.
                            sidSubscrib = value.get("sid");
                            Log.d("wild-video", "sidSubscrib::" + sidSubscrib);
                            // The sdp field holds JSON text such as
                            // {"type":"offer","sdp":"v=0..."}; null comes back when that text
                            // cannot be parsed.
                            final SessionDescription sessionDescription = stringToSessionDescription(value.get("sdp"));

                                // Each offer builds a new remote stream and a new pcSubscribe; the
                                // previous subscriber connection is closed and its map entry is
                                // overwritten by uid.
                                remoteStream = new RemoteStream();
                                // The stream is labelled with the current mParticipantId, not with
                                // the message's "from" field.
                                remoteStream.setUid(mParticipantId);
                                remoteStream.setSenderId(mParticipantId);
                                // subscribe creates the new pcSubscribe and calls onSuccess
                                // synchronously, so pcSubscribe inside the callback is the
                                // connection just built.
                                subscribe(remoteStream, new CompleteListener() {
                                    @Override
                                    public void onSuccess() {
                                        pcSubscribe.setRemoteDescription(new SdpObserver() {
                                            @Override
                                            public void onCreateSuccess(SessionDescription sessionDescription) {

                                            }

                                            @Override
                                            public void onSetSuccess() {
                                                Log.d("wild-video", "pcSubscribe::setRemoteDescription success");
                                                // The answer is created only after the remote offer
                                                // is applied, since an answer needs the remote
                                                // description in place.
                                                sendAnswer(pcSubscribe, mUid, mParticipantId, sidSubscrib);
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
                                    public void onError(VideoException error) {

                                    }
                                });
                            break;
                        case "answer":
                            final SessionDescription answer = stringToSessionDescription(value.get("sdp"));
                            if (answer != null) {
                                // An answer is applied only when its sid equals the current
                                // sidPublish; answers for an earlier publish session are ignored.
                                if (value.get("sid").equals(sidPublish))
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
                                    }, answer);
                            }

                            break;
                        case "candi":
                            // Candidates are routed by sid: a match with sidPublish goes to the
                            // sending connection, a match with sidSubscrib to the receiving one,
                            // and any other sid is dropped.
                            String sid = value.get("sid");
                            try {
                                Log.d("wild-video-add", "pcSubscribe::" + sid + "addIceCandidate");
                                // The candi field is JSON text built by sendCandi, for example
                                // {"sdpMid":"0","sdpMLineIndex":0,"candidate":"..."}, which
                                // becomes IceCandidate("0", 0, "...").
                                String strCandi = (String) dataSnapshot.child("candi").getValue();
                                JSONObject map = new JSONObject(strCandi);
                                String sdpMid = (String) map.get("sdpMid");
                                // The cast expects JSONObject to have parsed the index as an
                                // Integer; any failure here, including malformed JSON, a missing
                                // key or a null sid, is caught below and that candidate is
                                // skipped.
                                int sdpMLineIndex = (int) map.get("sdpMLineIndex");
                                String sdp = (String) map.get("candidate");
                                IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                                if (sid.equals(sidPublish))
                                    pcPublish.addIceCandidate(candidate);
                                else if (sid.equals(sidSubscrib))
                                    pcSubscribe.addIceCandidate(candidate);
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
            public void onCancelled(SyncError syncError) {

            }
        };

        // The listener is attached only after the object is fully built, so the switch can use the
        // fields above.
        mRef.child("video/conversations/"+ mConversationId +"/messages")
                .addChildEventListener(onSignalingChangedListener);
    }


    private PeerConnectionFactory mFactory;
    private PeerConnection pcPublish;


    /**
     * sessionIdList gains one copy of mUid on each publish call.
     */
    private List<String> sessionIdList = new ArrayList<>();
    private List<String> senderIdList = new ArrayList<>();

    /**
     * Each call starts a new publish session: it takes a fresh sid from mRef.push() and replaces
     * pcPublish, so answers and candidates tagged with the old sid no longer match.
     */
    private void publish(LocalStream localMediaStream,
                         final CompleteListener listener) {
        sidPublish = mRef.push().getKey();
        sessionIdList.add(mUid);
        localMediaStream.setSenderId(mUid);
        MediaConstraints mediaConstraints = new MediaConstraints();

        // The same ICE server list from the shared config is used for publish and subscribe.
        List<PeerConnection.IceServer> iceServers = mConfig.getIceServers();

        // The old connection is closed before the reference is dropped.
        if (pcPublish != null) {
            pcPublish.close();
            pcPublish = null;
        }
        // No offer is sent here; adding the stream below triggers onRenegotiationNeeded, which
        // sends it.
        pcPublish = mFactory.createPeerConnection(iceServers, mediaConstraints,
                new PeerConnection.Observer() {
                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                        Log.d("wild-video", "onSignalingChange::" + signalingState);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        Log.d("wild-video", "onIceConnectionChange::" + iceConnectionState);
                        if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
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

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        Log.d("wild-video", "onIceCandidate::" + iceCandidate);
                        // sidPublish and mParticipantId are read when the candidate arrives, so a
                        // later publish call changes the tags on candidates still being gathered.
                        sendCandi(mUid, mParticipantId, sidPublish, true, iceCandidate);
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

                    @Override
                    public void onRenegotiationNeeded() {
                        Log.d("wild-video", "onRenegotiationNeeded::");
                        // pcPublish is read from the field, so the offer goes out on whichever
                        // sending connection is current when the callback runs.
                        sendOffer(pcPublish, mUid, mParticipantId, sidPublish);

                    }
                });
        // The stream is added only after the connection exists; this step is what starts
        // negotiation.
        pcPublish.addStream(localMediaStream.getMediaStream());
        // Stored under the session id so unPublish can look the connection up with sidPublish.
        peerConnectionMap.put(sidPublish, pcPublish);
    }

    /**
     * senderId is the uid publish set on the stream, and it names the publishList entry to remove.
     */
    private void unPublish(LocalStream localMediaStream, final CompleteListener listener) {
        String senderId = localMediaStream.getSenderId();
        // publish keys the connection by its session id.
        PeerConnection connection = peerConnectionMap.get(sidPublish);
        if (connection != null) {
            connection.removeStream(localMediaStream.getMediaStream());
            connection.close();
            connection = null;
        }
        mRef.child("conversations/" + mConversationId + "/publishList/" + senderId).removeValue();
    }

    private PeerConnection pcSubscribe;

    /**
     * Any previous receiving connection is closed before the new one replaces it.
     */
    private void subscribe(final RemoteStream remoteMediaStream, final CompleteListener listener) {
        String uid = remoteMediaStream.getUid();
        String senderId = remoteMediaStream.getSenderId();
        Log.d("wild-video", "acceptStream senderId::" + senderId);
        MediaConstraints mediaConstraints = new MediaConstraints();

        List<PeerConnection.IceServer> iceServers = mConfig.getIceServers();

        if (pcSubscribe != null) {
            pcSubscribe.close();
        }
        pcSubscribe = mFactory.createPeerConnection(iceServers, mediaConstraints, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d("wild-video", "acceptStream onSignalingChange::" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d("wild-video", "acceptStream onIceConnectionChange::" + iceConnectionState);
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
                if (iceCandidate != null)
                    sendCandi(mUid, mParticipantId, sidSubscrib, false, iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d("wild-video", "acceptStream onIceCandidatesRemoved::" + iceCandidates);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d("wild-video", "acceptStream onAddStream::" + mediaStream);
                // The stream is stored on the subscription object and on a fresh mRemoteStream;
                // the handler hands the second one to the UI.
                remoteMediaStream.setMediaStream(mediaStream);
                mRemoteStream = new RemoteStream();
                mRemoteStream.setMediaStream(mediaStream);
                mHandler.sendEmptyMessage(0);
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

        // onSuccess runs before the map entry is added, so the caller's callback sees pcSubscribe
        // already assigned.
        listener.onSuccess();
        // Keyed by the remote uid so unSubscribe can find it from the same RemoteStream.
        peerConnectionMap.put(uid, pcSubscribe);
    }

    /**
     * Looks up the connection by the stream's uid, closes it, then closes the remote stream.
     */
    private void unSubscribe(RemoteStream remoteMediaStream, CompleteListener listener) {
        String uid = remoteMediaStream.getUid();
        PeerConnection connection = peerConnectionMap.get(uid);
        if (connection != null) {
            connection.removeStream(remoteMediaStream.getMediaStream());
            connection.close();
            connection = null;
        }
        remoteMediaStream.close();
    }

    /**
     * Chain: createOffer, then setLocalDescription, then the message is written, so the offer is
     * published only once the local description is set; creation and set failures stop the chain
     * with nothing written.
     */
    private void sendOffer(final PeerConnection peerConnection,
                           final String from, final String to, final String sid) {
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
                        Map<String, Object> map = new HashMap<>();
                        map.put("from", from);
                        map.put("to", to);
                        map.put("type", "offer");
                        map.put("sid", sid);
                        // The sdp is wrapped as JSON text with type and sdp keys, the shape
                        // stringToSessionDescription reads back.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("type", "offer");
                            object.put("sdp", sessionDescription.description);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        map.put("sdp", object.toString());
                        // push adds a new child under messages, which fires onChildAdded on every
                        // client, this one included; the "to" filter decides who acts on it.
                        mRef.child("video/conversations")
                                .child(mConversationId + "/messages")
                                .push()
                                .setValue(map);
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
     * Used only by the receiving side: from is mUid, sendTo is the participant, and sid is the
     * offer's sid, so the publisher can match it to its own sidPublish.
     */
    private void sendAnswer(final PeerConnection peerConnection,
                            final String from, final String sendTo, final String sid) {
        Log.d("wild-video", "sendAnswer");
        MediaConstraints constraints = new MediaConstraints();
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
                        Map<String, Object> map = new HashMap<>();
                        map.put("from", from);
                        map.put("to", sendTo);
                        map.put("type", "answer");
                        map.put("sid", sid);
                        JSONObject object = new JSONObject();
                        try {
                            object.put("type", "answer");
                            object.put("sdp", sessionDescription.description);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        map.put("sdp", object.toString());
                        mRef.child("video/conversations")
                                .child(mConversationId + "/messages")
                                .push()
                                .setValue(map);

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
        }, constraints);

    }

    /**
     * ptype tells the receiver which side sent the candidate, while this class's own handler
     * routes incoming candidates by sid alone.
     */
    private void sendCandi(String from, String to, String sid,
                           boolean isPublisher, IceCandidate candidate) {
        Map<String, Object> map = new HashMap<>();
        map.put("from", from);
        map.put("to", to);
        map.put("sid", sid);
        if (isPublisher) {
            map.put("ptype", "publisher");
        } else {
            map.put("ptype", "listener");
        }
        map.put("type", "candi");
        // The candidate is stored as JSON text in one string field, and the candi case in the
        // signaling listener parses it back with JSONObject.
        JSONObject object = new JSONObject();
        try {
            object.put("sdpMLineIndex", candidate.sdpMLineIndex);
            object.put("candidate", candidate.sdp);
            object.put("sdpMid", candidate.sdpMid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("candi", object.toString());
        mRef.child("video/conversations")
                .child(mConversationId + "/messages")
                .push()
                .setValue(map);
    }

    /**
     * Jackson reads the JSON text into a map, and fromCanonicalForm turns type strings such as
     * "offer" or "answer" into the enum; only IOException is caught and yields null, while other
     * exceptions propagate to the caller.
     */
    @SuppressWarnings("unchecked")
    private SessionDescription stringToSessionDescription(String str) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, String> map = mapper.readValue(str, Map.class);
            String type = map.get("type");
            String sdp = map.get("sdp");

            SessionDescription.Type t = SessionDescription.Type.fromCanonicalForm(type);
            return new SessionDescription(t, sdp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    private void getMode() {
    }

}
