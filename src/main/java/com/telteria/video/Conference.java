/*
 * Runs one client's side of a multi-party video conference over a signaling socket and WebRTC.
 * When the socket opens, the user is registered and one publish connection is built around the
 * local stream. Incoming JSON messages are parsed and dispatched in handleMessage; a stream
 * announcement leads to a subStream request, and its response creates one subscribe connection per
 * remote session, each answering the server's offer. Requests are built on the shared
 * messageBuilder and numbered from mSequenceId, and each response handler waits in
 * mSequenceCommandMap until a resp with that number arrives. Meeting-cast state from the server is
 * kept in fields that MeetingCast reads, and disconnect releases every connection and stream,
 * after which later messages are ignored.
 */
package com.telteria.video;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.telteria.video.bean.Config;
import com.telteria.video.bean.ConnectStatus;
import com.telteria.video.bean.VideoException;
import com.telteria.video.listener.CompleteListener;
import com.telteria.video.listener.MeetingCastStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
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
 * 会议类
 */
public class Conference {
    public final static String TAG = "Conference";
    /**
     * Payload name that preferCodec matches against a=rtpmap lines. The regex is case-sensitive,
     * so an SDP that spells the codec in other letter case is left unchanged.
     */
    private static final String VIDEO_CODEC = "H264";
    final String appId;

    /**
     * Publish connection, created in addLocalStream when the socket opens. Its answer arrives in
     * handleMessage under content.participant, and disconnect disposes it and sets the field to
     * null.
     */
    PeerConnection peerConnection;//与服务器建立
    /**
     * Subscribe connections, keyed by the server's sessionId. subscribe fills the map, and the sdp
     * and userLeaved branches read it. disconnect sets it to null, and that null is the mark that
     * the conference is finished.
     */
    Map<Long, PeerConnection> peerConnections = new HashMap<>();//与各个participant的连接(root)
    PeerConnectionFactory peerConnectionFactory;
    /**
     * Read from the client at construction. Its ICE server list is used for every connection this
     * class creates.
     */
    Config config;
    /**
     * 本地是否连接到会议
     */
    boolean connected = false;
    /**
     * Room name passed to the constructor. It is also written into every outgoing message as the
     * conference id.
     */
    String conversationId;
    /**
     * 本地连接到会议后的状态
     */
    ConnectStatus status = ConnectStatus.CONNECTING;
    LocalStream localStream;
    public LocalParticipant mLocalParticipant;
    TelteriaSocketConnection socket;
    /**
     * Receives the participant join and leave callbacks raised by handleMessage.
     */
    Listener listener;
    /**
     * 本地标识符
     */
    String uid;
    String userData = "";//用户信息
    /**
     * Candidates from the publish connection and from every subscribe connection collect here in
     * arrival order, and sendIceCandidates walks the whole list.
     */
    List<IceCandidate> iceCandidates;//iceCandidate的集合

    /**
     * 信令
     */
    final SocketMessage messageBuilder = new SocketMessage();//构建信令
    /**
     * Next sequence number for outgoing messages, seeded from the socket connection's
     * requestCounter at construction. sendSubStream, sendBye and sendMeetingCast copy it into
     * currentSequenceId before incrementing it, so each handler is filed under the number that
     * went out in the header.
     */
    Integer mSequenceId = TelteriaSocketConnection.requestCounter;//计数器
    /**
     * Local session id that is placed into candidate and bye messages.
     */
    Long mSessionId;

    /**
     * Remote participants keyed by id. A repeated userJoined for the same id replaces the entry
     * with a fresh Participant object.
     */
    Map<String, Participant> participants = new ArrayMap<>();//各个参与者

    /**
     * Handlers for requests still waiting for a response, keyed by the sequence id sent in the
     * request header. handleMessage runs a handler and removes it when a resp with that id
     * arrives.
     */
    Map<Integer, ServerRequest> mSequenceCommandMap = new ArrayMap<>();//服务器请求

    /**
     * The order matters: initSessionParams fills the fixed header fields before initWebsocket can
     * lead to any message being built. An empty or null uid leaves the field null, so the from
     * address is built with the text null.
     */
    Conference(String roomName, LocalStream localStream, String appId,String uid, String userData, Listener listener) {
        iceCandidates = new ArrayList<>();
        this.conversationId = roomName;
        this.appId = appId;
        config = TelteriaVideoClient.getConfig();
        this.userData = userData;
        peerConnectionFactory = PeerFactoryProvider.getFactory();
        if (!TextUtils.isEmpty(uid)) this.uid = uid;
        this.localStream = localStream;
        // Each conference gets its own single-threaded scheduler.
        executor = Executors.newSingleThreadScheduledExecutor();
        this.listener = listener;
        initSessionParams();
        initWebsocket();
    }

    private void initWebsocket() {
        // This is called only from the constructor, where connected is still false, so the
        // callbacks are installed every time a Conference is built.
        if (!connected) {
            socket = TelteriaSocketConnection.getInstance();
            Log.e("currentThread", "initWebsocket currentThread:" + Thread.currentThread().toString());
            // The callbacks are installed on the instance returned by getInstance. All four of
            // them update this conference's state.
            socket.setListener(new TelteriaSocketConnection.TelteriaSocketListener() {
                @Override
                public void onSocketOpen(List<String> response) {
                    // Registration and the publish connection come before connected is set. This
                    // class's send methods check connected, so they send nothing until the last
                    // line of this callback has run.
                    status = ConnectStatus.CONNECTING;
                    UserRegister userRegister = new UserRegister(Conference.this, uid, userData, appId);
                    userRegister.register();
                    addLocalStream(localStream);
                    connected = true;
                }

                @Override
                public void onSocketMessage(String response) {
                    // Records the thread that delivers socket messages. handleMessage and every
                    // handler it triggers run on that thread.
                    signalingThread = Thread.currentThread();
                    // A new Gson instance parses each message into a ConferenceMessage. A payload
                    // that fails to parse throws here, before handleMessage is reached.
                    ConferenceMessage message = new Gson().fromJson(response, ConferenceMessage.class);
                    handleMessage(message);
                }

                @Override
                public void onSocketError(String errorMsg) {
                    // An error and a close both mark the conference failed. Neither changes
                    // connected or notifies the listener.
                    status = ConnectStatus.FAILED;
                }

                @Override
                public void onSocketClose(String errorMsg) {
                    status = ConnectStatus.FAILED;
                }
            });
        }
    }

    private void handleMessage(final ConferenceMessage conferenceMessage) {
        // A disconnected conference handles no more messages.
        if (peerConnections == null) return;
        // Dispatch has two levels: header.type separates responses from server info, and for info
        // messages header.command picks the branch. Any other type or command falls through and is
        // dropped.
        String msgType = conferenceMessage.header.type;
        final String command = conferenceMessage.header.command;
        switch (msgType) {
            case "resp":
                final int sequenceId = conferenceMessage.header.sequenceId;
                //取出sequence是sequenceId的request,并执行回调,首先判断mSequenceCommandMap中是否有
                ServerRequest request = mSequenceCommandMap.get(sequenceId);
                // A resp with no registered handler, or one that was already handled and removed,
                // is ignored.
                if (request != null) {
                    request.execute(conferenceMessage);
                    //如果执行没有exception,从mSequenceCommandMap中删除该request
                    mSequenceCommandMap.remove(sequenceId);
                    Log.e(TAG, "mSquenceCommandMap size:" + mSequenceCommandMap.size());
                }
                break;
            case "info":
                switch (command) {
                    case "userJoined":
                        // Each listed participant is stored and announced in list order. A
                        // duplicate id replaces the stored Participant and calls the listener
                        // again.
                        List<ConferenceMessage.RemoteParticipant> remoteParticipants = conferenceMessage.content.remoteParticipants;
                        for (int i = 0; i < remoteParticipants.size(); i++) {
                            final String userID = remoteParticipants.get(i).id;
                            Participant newParticipant = new Participant(String.valueOf(userID));
                            participants.put(userID, newParticipant);
                            listener.onParticipantConnected(Conference.this, newParticipant);
                        }
                        break;
                    case "userLeaved":
                        List<ConferenceMessage.RemoteParticipant> rmtParticipants = conferenceMessage.content.remoteParticipants;
                        for (int i = 0; i < rmtParticipants.size(); i++) {
                            final String uid = rmtParticipants.get(i).id;
                            // Skips the local user's own id, so only remote entries are torn down.
                            if (!uid.equals(Conference.this.uid)) {
                                Participant leftParticipant = participants.get(uid);
                                // The listener is told before the entry is removed. For an id that
                                // userJoined never added, the listener receives null.
                                listener.onParticipantDisconnected(Conference.this, leftParticipant);
                                participants.remove(uid);
                                // As in disconnect, the participant's stream is detached and closed.
                                if (leftParticipant != null && leftParticipant.getRemoteStream() != null) {
                                    leftParticipant.getRemoteStream().detach();
                                    leftParticipant.getRemoteStream().close();
                                }

                                // 订阅连接按sessionId保存
                                Long sessionId = participantSessionIds.get(uid);
                                // The connection is found through participantSessionIds, which
                                // SubStreamHandler fills. A participant that was never subscribed
                                // has no session id, so nothing is disposed.
                                PeerConnection pc = sessionId == null ? null : peerConnections.get(sessionId);
                                if (pc != null) {
                                    pc.dispose();
                                    peerConnections.remove(sessionId);
                                }

                            }
                        }
                        break;
                    case "streamAdded":
                        // An announcement does not subscribe directly. It sends a subStream
                        // request, and the subscribe connections are made only when that request's
                        // response arrives.
                        sendSubStream(conferenceMessage.content.remoteParticipants);
                        break;
                    case "sdp":
                        // session is reused by both parts of this branch: first for the publish
                        // answer, then for each remote session in turn.
                        SessionDescription session = null;

                        // content.participant carries the answer to this client's publish offer,
                        // and content.remoteParticipants carries descriptions for subscribe
                        // sessions. One message may hold either or both.
                        ConferenceMessage.Participant participant = conferenceMessage.content.participant;
                        if (participant != null) {
                            Log.e(TAG, "sdp type:" + participant.description.type.toLowerCase());
                            // Whatever the type says, the description is applied to the publish
                            // connection as an ANSWER.
                            switch (participant.description.type.toLowerCase()) {
                                case "answer":
                                default:
                                    session = new SessionDescription(SessionDescription.Type.ANSWER, participant.description.sdp);
                                    break;
                            }
                            // The observer's callbacks are empty, and the branch goes on without
                            // waiting for the result.
                            peerConnection.setRemoteDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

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
                            }, session);
                        }

                        // This list is walked even when participant was present. Each entry is
                        // matched to its subscribe connection by sessionId.
                        List<ConferenceMessage.RemoteParticipant> remoteParticipants1 = conferenceMessage.content.remoteParticipants;
                        for (int i = 0; i < remoteParticipants1.size(); i++) {
                            Long sessionId = remoteParticipants1.get(i).sessionId;
                            Log.e(TAG, "sdp type:" + remoteParticipants1.get(i).description.type.toLowerCase());
                            // answer maps to ANSWER, and offer or any other type maps to OFFER.
                            // Example: the type Offer is lowercased to offer and takes the OFFER
                            // case.
                            switch (remoteParticipants1.get(i).description.type.toLowerCase()) {
                                case "answer":
                                    session = new SessionDescription(SessionDescription.Type.ANSWER, remoteParticipants1.get(i).description.sdp);
                                    break;
                                case "offer":
                                default:
                                    session = new SessionDescription(SessionDescription.Type.OFFER, remoteParticipants1.get(i).description.sdp);
                                    break;
                            }
                            PeerConnection pc = peerConnections.get(sessionId);
                            pc.setRemoteDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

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
                            }, session);
                        }
                        break;
                    case "mCastUpdated":
                        // A state of on gives CastStatus.ON and any other state gives OFF. The
                        // anchor becomes the casting participant.
                        ConferenceMessage.MeetingCast meetingCast = conferenceMessage.content.meetingCast;
                        if (meetingCast.state.equals("on")) {
                            castStatus = CastStatus.ON;
                        } else {
                            castStatus = CastStatus.OFF;
                        }
                        // Each update builds a fresh map with the keys hls and rtmp instead of
                        // changing the old one.
                        Map<String, String> castUrlsMap = new ArrayMap<>();
                        castUrlsMap.put("hls", meetingCast.play.hlsUrl);
                        castUrlsMap.put("rtmp", meetingCast.play.rtmpUrl);
                        castingParticipantId = meetingCast.anchor;
                        // meetingCast and meetingCastListener are set only through getMeetingCast;
                        // an update that comes before it only records the state.
                        if (this.meetingCast != null) {
                            this.meetingCast.setCastUrls(castUrlsMap);
                            // The listener receives the raw state string, not the numeric
                            // castStatus.
                            meetingCastListener.onMeetingCastStateChanged(meetingCast.state, castingParticipantId, castUrlsMap);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Tears down the conference. The bye request is queued first while connected is still true,
     * and then every local media object is released. A second call does nothing.
     */
    public void disconnect() {
        if (peerConnections == null) return;
        if (connected == true) {
            // sendBye files an EmptyRequest for the bye response. handleMessage drops every
            // message once peerConnections is null further down, so that handler does not run
            // after this call.
            sendBye();
        }
        //清空本地参与者
        Set<String> keys = participants.keySet();
        // The loop reads the live key set without removing anything, and the clear() below then
        // empties the map in one step.
        Iterator<String> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            String userId = keyIterator.next();
            Participant participant = participants.get(userId);
            // A participant whose onAddStream never fired has no stream to release.
            if (participant.getRemoteStream() != null) {
                participant.getRemoteStream().detach();
                participant.getRemoteStream().close();
            }
        }

        participants.clear();

        //清除和服务器连接
        if (peerConnection != null) {
            // The field is set to null after dispose, so a later sdp message could not reach the
            // disposed object even before the map check stops it.
            peerConnection.dispose();
            peerConnection = null;
        }

        //清除root
        if (peerConnections.size() != 0) {
            Set<Map.Entry<Long, PeerConnection>> entries = peerConnections.entrySet();
            Iterator<Map.Entry<Long, PeerConnection>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, PeerConnection> entry = iterator.next();
                PeerConnection value = entry.getValue();
                if (value != null) value.dispose();
            }
        }
        peerConnections.clear();
        // After this point the map is null: later messages and a second disconnect are ignored.
        peerConnections = null;

    }

    public String getId() {
        return conversationId;
    }

    public LocalParticipant getLocalParticipant() {
        return mLocalParticipant;
    }

    /**
     * Returns the participants that the signaling handlers keep in the participants map.
     */
    public Set<Participant> getParticipants() {
        // Returns a copy taken at call time. Callers can change it without touching the
        // participants map, and it does not follow later joins or leaves.
        return new HashSet<>(participants.values());
    }

    public ConnectStatus getStatus() {
        return status;
    }

    private void addLocalStream(LocalStream localStream) {
        // Builds the single publish connection with the config's ICE servers and empty
        // constraints, then attaches the local media. Candidates it gathers go into the shared
        // iceCandidates list, and the sdp branch of handleMessage applies its remote answer.
        MediaConstraints constraints = new MediaConstraints();
        List<PeerConnection.IceServer> list = config.getIceServers();
        if (peerConnection != null) peerConnection = null;
        peerConnection = peerConnectionFactory.createPeerConnection(list, constraints, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.e(TAG, "peerConnection onIceCandidate::" + iceCandidate.toString());
                iceCandidates.add(iceCandidate);//每次得到一个candidate后存起来
            }

            public void onIceCandidatesRemoved(IceCandidate[] removed) {
            }

            @Override
            public void onAddStream(MediaStream stream) {
                // Streams arriving on the publish connection are only logged. Remote media is
                // taken from the subscribe connections instead.
                Log.e(TAG, "peerConnection onAddStream..stream size:" + stream.videoTracks.size());

            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                Log.e(TAG, "peerConnection onRemoveStream..");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }
        });
        // The stream is attached before any offer is made from this connection, so an offer
        // created later includes its tracks.
        peerConnection.addStream(localStream.getMediaStream());

    }

    private void removeLocalStream(LocalStream localStream) {
        // Removes the stream and closes, but does not dispose, the connection found under the
        // stream id. Nothing is sent to the server.
        String participantId = localStream.getStreamId();
        PeerConnection pc = peerConnections.get(participantId);
        if (pc != null) {
            pc.removeStream(localStream.getMediaStream());
            pc.close();
        }
    }

    private void subscribe(final String participantId, final Long sessionId, final ConferenceMessage.SessionDescription2 sessionDescription) {
        // Creates one receive-side connection for a remote session and answers the server's offer.
        // The connection is filed under sessionId before any description is set, so an sdp message
        // for that session can find it.
        Log.e(TAG, "subscribe::" + sessionDescription.toString());
        MediaConstraints constraints = new MediaConstraints();
        List<PeerConnection.IceServer> list = config.getIceServers();
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(list, constraints, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.e(TAG, "peerConnection sub onIceCandidate::" + iceCandidate.toString());
                iceCandidates.add(iceCandidate);//每次得到一个candidate后存起来
            }

            public void onIceCandidatesRemoved(IceCandidate[] removed) {
            }

            @Override
            public void onAddStream(final MediaStream stream) {
                Log.e(TAG, "peerConnection sub onAddStream..stream size:" + stream.videoTracks.size());
                // The participant is looked up only when media arrives, so the entry added by
                // userJoined has to be present then. The RemoteStream takes the session id as its
                // stream id.
                Participant participant = participants.get(participantId);

                RemoteStream remoteStream = new RemoteStream(stream, participant, sessionId.toString());//添加到subscriber
                participant.setRemoteStream(remoteStream);
                participants.put(participantId, participant);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                Log.e(TAG, "peerConnection sub onRemoveStream..");

            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }
        });

        peerConnections.put(sessionId, peerConnection);
        // The server's SDP is always applied as an OFFER here; its type field is not read.
        SessionDescription session = new SessionDescription(SessionDescription.Type.OFFER, sessionDescription.sdp);
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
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
        }, session);

        // createAnswer is issued right after setRemoteDescription, without waiting for that call's
        // onSetSuccess.
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                    }

                    @Override
                    public void onSetSuccess() {
                        // preferCodec reorders the m=video payload list only in the copy sent to
                        // the server. The connection keeps the description it set locally.
                        SessionDescription preferSdp = preferCodec(sessionDescription, VIDEO_CODEC);
                        sendAnswer(participantId, sessionId, preferSdp);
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
        }, new MediaConstraints());
    }

    private void unsubscribe(RemoteStream remoteStream) {
        // The remote stream is closed whether or not a connection was found under its id.
        String sessionId = remoteStream.getStreamId();
        PeerConnection pc = peerConnections.get(sessionId);
        if (pc != null) {
            pc.removeStream(remoteStream.getMediaStream());
            pc.close();
        }
        remoteStream.close();
    }

    private ScheduledExecutorService executor;
    /**
     * Replaced on every socket message with the thread that delivered it.
     */
    private Thread signalingThread;
    private Thread eventThread;

    /*------------------------以下是signaling-------------------------------*/
    private Map<String, Long> participantSessionIds = new ArrayMap<>();//各个participant的sessionId

    /*信令*/
    private void initSessionParams() {
        // Fields that stay fixed for the conference's lifetime are set once here. setMessageHeader
        // changes only type, command and sequence id before each toJson.
        messageBuilder.setAppId(appId);
        messageBuilder.setConferenceId(conversationId);
        // The from and to addresses are built from uid and appId at construction, so they don't
        // follow later changes to uid.
        messageBuilder.setFrom(uid + "@" + appId + ".wilddogio.com");
        messageBuilder.setTo("orchestrator@" + appId + ".orchestrator.wilddogio.com");
        messageBuilder.setKind("video");
    }

    private void setMessageHeader(String type, String command, int sequenceId) {
        // Header fields live in the shared messageBuilder, so each send has to call this and then
        // toJson before another send overwrites them.
        messageBuilder.setType(type);
        messageBuilder.setCommand(command);
        messageBuilder.setSequenceId(sequenceId);
    }

    //发送邀请
    private void sendInvite(final PeerConnection pc) {
        // Offer flow for a connection: createOffer, then setLocalDescription with the result, then
        // send the codec-preferred copy. The handler is filed after the socket send, under the
        // counter value read at entry, and this method does not advance the counter.
        if (connected) {
            Log.e(TAG, "peerConnection sendInvite ...");
            final Integer currentSequenceId = mSequenceId;
            final MediaConstraints constraints = new MediaConstraints();

            pc.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    pc.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                        }

                        @Override
                        public void onSetSuccess() {
                            SessionDescription preferSdp = preferCodec(sessionDescription, VIDEO_CODEC);
                            // toJson runs inside the async callback. The header therefore carries
                            // whatever type, command and sequence id the shared builder holds when
                            // the local description is set, not the values at the time sendInvite
                            // was called.
                            JSONObject object = messageBuilder.toJson();
                            JSONObject lParticipant = new JSONObject();
                            JSONObject description = new JSONObject();
                            JSONObject content = new JSONObject();
                            try {
                                lParticipant.put("id", uid);
                                lParticipant.put("streamId", localStream.getStreamId());
                                lParticipant.put("userData", "");
                                description.put("type", preferSdp.type.toString().toLowerCase());
                                description.put("sdp", preferSdp.description);
                                lParticipant.put("description", description);
                                content.put("lParticipant", lParticipant);
                                object.put("content", content);
                                Log.e(TAG, "sendInvite::" + object.toString());
                                socket.send(object.toString());
                                // The publish response is handled by a PubStreamHandler that holds
                                // this conference.
                                mSequenceCommandMap.put(currentSequenceId, new PubStreamHandler(Conference.this));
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
                    }, sessionDescription);
                }

                @Override
                public void onSetSuccess() {
                    //TODO 完成offer的创建
                }

                @Override
                public void onCreateFailure(String s) {
                    //TODO offer创建失败后的处理
                }

                @Override
                public void onSetFailure(String s) {
                }
            }, constraints);
        }
    }

    //发送iceCandidate
    private void sendIceCandidates() {
        if (connected) {
            // Sends one info/sdp message per stored candidate, each with its own sequence id and
            // no response handler. Every candidate in the list, including those from subscribe
            // connections, is tagged with uid and mSessionId.
            for (int i = 0; i < iceCandidates.size(); i++) {
                IceCandidate iceCandidate = iceCandidates.get(i);
                JSONObject object = new JSONObject();
                JSONObject lParticipant = new JSONObject();
                JSONObject description = new JSONObject();
                try {
                    lParticipant.put("id", uid);
                    lParticipant.put("sessionId", mSessionId);
                    description.put("type", "candidate");
                    description.put("candidate", iceCandidate.sdp);
                    description.put("sdpMid", iceCandidate.sdpMid);
                    description.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                    lParticipant.put("description", description);
                    Log.e("mSequenceId", "sendCandi mSequenceId::" + mSequenceId);
                    // The header is set and the counter advanced once per candidate. Example:
                    // three candidates starting at 10 go out as 10, 11 and 12, leaving the counter
                    // at 13.
                    setMessageHeader("info", "sdp", mSequenceId);
                    mSequenceId++;
                    JSONObject jsonObject = messageBuilder.toJson();
                    JSONObject content = new JSONObject();
                    content.put("lParticipant", lParticipant);
                    jsonObject.put("content", content);
                    Log.e("sendCandi", "jsonObject::" + jsonObject.toString());
                    socket.send(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private void sendAnswer(String participantId, Long sessionId, SessionDescription sessionDescription) {
        // This is an info message, so no handler is filed, but the counter still advances.
        if (connected) {
            Log.e("mSequenceId", "sendAnswer mSequenceId::" + mSequenceId);
            setMessageHeader("info", "sdp", mSequenceId);
            mSequenceId++;
            JSONObject object = messageBuilder.toJson();
            JSONObject content = new JSONObject();
            JSONObject rParticipant = new JSONObject();
            JSONObject description = new JSONObject();
            // The array holds a single entry, the session being answered.
            JSONArray rParticipants = new JSONArray();
            try {
                rParticipant.put("id", participantId);//本地是peer1，那么他带的参与者Id是peer2，反之亦然
                rParticipant.put("sessionId", sessionId);
                description.put("type", sessionDescription.type.toString().toLowerCase());
                description.put("sdp", sessionDescription.description);
                rParticipant.put("description", description);

                rParticipants.put(rParticipant);
                content.put("rParticipants", rParticipants);
                object.put("content", content);
                Log.e(TAG, "sendAnswer::" + object.toString());
                socket.send(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendSubStream(final List<ConferenceMessage.RemoteParticipant> remoteParticipants) {
        if (connected) {
            // The id is captured before the counter moves, so the handler below is filed under the
            // same number as the header. Example: with the counter at 7, subStream goes out with
            // 7, SubStreamHandler is filed under 7, and the counter is left at 8.
            final Integer currentSequenceId = mSequenceId;
            //发送sub的sequenceid
            Log.e("mSequenceId", "sendSubStream mSequenceId::" + mSequenceId);
            setMessageHeader("req", "subStream", mSequenceId);
            mSequenceId++;
            JSONObject object = messageBuilder.toJson();
            JSONObject content = new JSONObject();
            JSONArray rParticipants = new JSONArray();
            try {
                // One request covers the whole announced list, sending only the id and streamId of
                // each participant.
                for (int i = 0; i < remoteParticipants.size(); i++) {
                    JSONObject rParticipant = new JSONObject();
                    rParticipant.put("id", remoteParticipants.get(i).id);
                    rParticipant.put("streamId", remoteParticipants.get(i).streamId);
                    rParticipants.put(rParticipant);
                }
                content.put("rParticipants", rParticipants);
                object.put("content", content);
                Log.e(TAG, "sendSubStream::" + object.toString());
                socket.send(object.toString());

                // 收到subStream的响应后逐个订阅远端流
                final class SubStreamHandler extends ServerRequest {
                    SubStreamHandler(String command) {
                        super(command);
                    }

                    @Override
                    final void execute(ConferenceMessage message) {
                        // For each session in the response, the participant-to-session link is
                        // saved before subscribe runs, so userLeaved can find the connection
                        // later. A participant with several sessions keeps only the last id.
                        List<ConferenceMessage.RemoteParticipant> subscribed = message.content.remoteParticipants;
                        for (int i = 0; i < subscribed.size(); i++) {
                            ConferenceMessage.RemoteParticipant remoteParticipant = subscribed.get(i);
                            Long sessionId = remoteParticipant.sessionId;
                            String participantId = remoteParticipant.id;
                            participantSessionIds.put(participantId, sessionId);
                            subscribe(participantId, sessionId, remoteParticipant.description);
                        }
                    }
                }
                // A JSON error while building the content skips both the send and this
                // registration, although the counter has already advanced.
                mSequenceCommandMap.put(currentSequenceId, new SubStreamHandler("subStream"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendBye() {
        if (connected) {
            final Integer currentSequenceId = mSequenceId;
            Log.e("mSequenceId", "sendBye mSequenceId::" + mSequenceId);
            setMessageHeader("req", "bye", mSequenceId);
            mSequenceId++;
            // The local participant is identified by uid and mSessionId, and the response goes to
            // an EmptyRequest.
            JSONObject object = messageBuilder.toJson();
            JSONObject content = new JSONObject();
            JSONObject lParticipant = new JSONObject();
            try {
                lParticipant.put("id", uid);
                lParticipant.put("sessionId", mSessionId);
                content.put("lParticipant", lParticipant);
                object.put("content", content);
                Log.e(TAG, "sendBye::" + object.toString());
                socket.send(object.toString());
                mSequenceCommandMap.put(currentSequenceId, new EmptyRequest(this, "bye"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void sendMeetingCast(String cmd, String participantId, CompleteListener listener) {
        // Builds a meetingCast request: content.lParticipant names the local uid, and
        // content.meetingCast holds cmd and value.id for the target participant. The
        // ControlRequest filed under the sent id carries the caller's CompleteListener, which may
        // be null.
        if (connected) {
            final Integer currentSequenceId = mSequenceId;
            Log.e("mSequenceId", "sendMeetingCast mSequenceId::" + mSequenceId);
            setMessageHeader("req", "meetingCast", mSequenceId);
            mSequenceId++;
            JSONObject object = messageBuilder.toJson();
            JSONObject content = new JSONObject();
            JSONObject meetingCast = new JSONObject();
            JSONObject value = new JSONObject();
            JSONObject id = new JSONObject();
            try {
                //cmd
                meetingCast.put("cmd", cmd);

                //value
                value.put("id", participantId);
                meetingCast.put("value", value);

                //content
                id.put("id", uid);
                content.put("lParticipant", id);
                content.put("meetingCast", meetingCast);
                object.put("content", content);
                Log.e(TAG, "sendMeetingCast::" + object.toString());
                socket.send(object.toString());
                ControlRequest request = new ControlRequest(this, cmd);
                request.setListener(listener);
                mSequenceCommandMap.put(currentSequenceId, request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static SessionDescription parseSessionDescription(String sdp) {
        // Reads a JSON object with type and sdp keys through Jackson. fromCanonicalForm takes the
        // lowercase form, such as offer or answer. A read failure prints the trace and returns
        // null.
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, String> jsonMap = (Map<String, String>) mapper.readValue(sdp, Map.class);
            String type = jsonMap.get("type");
            String description = jsonMap.get("sdp");
            return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), description);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SessionDescription preferCodec(SessionDescription sdpDescription, String codec) {
        // Moves the codec's payload type to the front of the m=video format list and leaves every
        // other line as it was. Example: m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 with a=rtpmap:100
        // H264/90000 becomes m=video 9 UDP/TLS/RTP/SAVPF 100 96 98.
        String sdpString = sdpDescription.description;
        String lineSeparator = "\r\n";
        String[] lines = sdpString.split(lineSeparator);

        int mLineIndex = -1;
        String codecRtpMap = null;
        // Matches lines such as a=rtpmap:100 H264/90000 and captures the payload number. At least
        // one /number part is required after the codec name.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";//用正则表达式匹配正确的修改值
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";

        // The scan stops as soon as both the m=video line and an rtpmap match have been found, and
        // the m=video line itself is never tested against the pattern. An rtpmap match in an
        // earlier section also counts, and a later match overwrites an earlier one until the loop
        // stops.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {//找到video的m描述
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);//取到对应的h264的映射值
            }
        }

        // If either lookup fails, an unchanged copy with the same type is returned.
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return new SessionDescription(sdpDescription.type, sdpString);
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return new SessionDescription(sdpDescription.type, sdpString);
        }
        Log.e(TAG, "Found " + codec + " rtpmap " + codecRtpMap
                + ", prefer at " + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // At least four parts are needed: media, port, protocol and one format.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                // Every later occurrence of the chosen payload is dropped, so it appears exactly
                // once, at the front.
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.e(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Every line, including the last, is followed by CRLF. split drops trailing empty strings,
        // so an input that already ended in CRLF comes back with the same ending.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return new SessionDescription(sdpDescription.type, newSdpDescription.toString());
    }

    private static String preferCodecInSdp(String sdpDescription, String codec, boolean isAudio) {
        // Performs the same reordering as preferCodec, but on a raw string. isAudio is not read,
        // only m=video is searched, and the input itself is returned when either lookup fails.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";//用正则表达式匹配正确的修改值
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";

        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }

            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);//取到对应的h264的映射值
            }

        }

        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.e(TAG, "Found " + codec + " rtpmap " + codecRtpMap
                + ", prefer at " + lines[mLineIndex]);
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
            Log.e(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * 会上投屏相关
     */
    private MeetingCastStateListener meetingCastListener;

    /**
     * @param listener 会议投屏状态监听
     * @return 用于会议投屏操作的meetingCast
     */
    public MeetingCast getMeetingCast(MeetingCastStateListener listener) {
        // Each call installs a new listener and a new MeetingCast. Only the latest instance
        // receives URL updates from mCastUpdated, though every instance reads the same status
        // fields.
        this.meetingCastListener = listener;
        meetingCast = new MeetingCast();
        return meetingCast;
    }

    //会议投屏状态
    static final class CastStatus {
        /**
         * Values stored in castStatus; OFF is the starting state.
         */
        public static final int ON = 1;
        public static final int OFF = 2;
    }

    int castStatus = CastStatus.OFF;//记录当前投屏的状态
    /**
     * Taken from the anchor of the last mCastUpdated and null until one arrives. stop() sends it
     * as the target.
     */
    String castingParticipantId;//当前正在投屏的参与者

    //meetingCast实体类
    public class MeetingCast {
        /**
         * The class is non-static, so it reads the conference's castStatus and
         * castingParticipantId directly. The URL map starts empty until an mCastUpdated message
         * replaces it.
         */
        MeetingCast() {
            castUrls = new ArrayMap<>();
        }

        /**
         * 会议投屏状态
         */
        public int getStatus() {
            return castStatus;
        }

        /**
         * @return 当前正在投屏的参与者Id
         */
        public String getCastingParticipantId() {
            return castingParticipantId;
        }

        /**
         * 开始投屏
         *
         * @param participantId 参与者id
         */
        public void start(String participantId) {
            // With a null listener, the ControlRequest is filed without a completion callback.
            start(participantId, null);
        }

        public void start(String participantId, @Nullable CompleteListener listener) {
            // The request is sent only after the socket has opened; before that nothing is sent
            // and the listener is never called.
            sendMeetingCast("start", participantId, listener);
        }

        /**
         * 切换投屏的参与者
         *
         * @param participantId 参与者id
         */
        public void switchParticipant(String participantId) {
            switchParticipant(participantId, null);
        }

        public void switchParticipant(String participantId, @Nullable CompleteListener listener) {
            sendMeetingCast("switch", participantId, listener);
        }

        /**
         * 停止投屏
         */
        public void stop() {
            stop(null);
        }

        public void stop(@Nullable CompleteListener listener) {
            // Stops the cast of the participant the server last reported, which is null before any
            // update.
            sendMeetingCast("stop", castingParticipantId, listener);
        }

        /**
         * @return 以Map形式包装的播放Urls
         */
        public Map<String, String> getCastUrlMap() {
            // Returns the stored map, not a copy. An update replaces the map rather than changing
            // it, so a map returned earlier keeps the old URLs.
            return castUrls;
        }

        private Map<String, String> castUrls;

        void setCastUrls(Map<String, String> castUrls) {
            this.castUrls = castUrls;
        }
    }

    private MeetingCast meetingCast;

    /**
     * 监听动作
     */
    public interface Listener {
        /**
         * 连接回调
         *
         * @param conference 连接成功
         */
        void onConnected(Conference conference);

        /**
         * 连接失败的回调
         *
         * @param conference
         */
        void onConnectFailed(Conference conference, VideoException e);

        /**
         * 关闭会议
         *
         * @param conference
         * @param e          会议异常导致断开的异常
         */
        void onDisconnected(Conference conference, VideoException e);

        /**
         * 参与者连接回调
         *
         * @param conference
         * @param participant
         */
        void onParticipantConnected(Conference conference, Participant participant);

        /**
         * 参与者断开连接回调
         *
         * @param conference
         * @param participant
         */
        void onParticipantDisconnected(Conference conference, Participant participant);

    }
}
