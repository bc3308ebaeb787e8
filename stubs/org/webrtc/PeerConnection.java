// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in peer connection. Its SDP lists one m-line per local track (an answer mirrors the
 * offer's m-lines) and names each track in an a=msid line; a remote description that names
 * tracks leads to onAddStream. Setting the local description gathers one host candidate; once
 * both descriptions are set, ICE goes CHECKING, CONNECTED, COMPLETED. Every callback is posted.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String[][] PAYLOADS = {
            {"audio", "111 103", "a=rtpmap:111 opus/48000/2", "a=rtpmap:103 ISAC/16000"},
            {"video", "96 98 100", "a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:100 H264/90000"}};
    private static int nextPort = 50000;

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The constraints are ignored here, so an offer with no local tracks has no m-lines; the real
     * engine adds receive-only lines when the constraints ask for them.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty() && !kinds.contains("audio")) {
                kinds.add("audio");
            }
            if (!stream.videoTracks.isEmpty() && !kinds.contains("video")) {
                kinds.add("video");
            }
        }
        create(sdpObserver, SessionDescription.Type.OFFER, kinds);
    }

    /**
     * The real engine reports onCreateFailure when no remote description is set yet; this stub has
     * no such check and reads remoteDescription directly.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ')));
            }
        }
        create(sdpObserver, SessionDescription.Type.ANSWER, kinds);
    }

    private void create(final SdpObserver sdpObserver, SessionDescription.Type type, List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            String[] payloads = PAYLOADS[kind.equals("audio") ? 0 : 1];
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloads[1]).append("\r\n");
            sdp.append("a=mid:").append(kind).append("\r\n");
            for (int i = 2; i < payloads.length; i++) {
                sdp.append(payloads[i]).append("\r\n");
            }
            boolean sending = false;
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                    sdp.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
                    sending = true;
                }
            }
            sdp.append(sending ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        }
        final SessionDescription description = new SessionDescription(type, sdp.toString());
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(description);
            }
        });
    }

    /**
     * Never fails, does not check the description and fires no onSignalingChange, unlike the real
     * engine; it gathers a single loopback host candidate.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        final IceCandidate candidate = new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host");
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(candidate);
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        final MediaStream stream = remoteStream(sdp.description);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (stream != null) {
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
                connectIfReady();
            }
        });
    }

    /** The stream the remote side sends, from its a=msid lines; null when it names no track. */
    private static MediaStream remoteStream(String description) {
        MediaStream stream = null;
        boolean audio = false;
        for (String line : description.split("\r\n")) {
            if (line.startsWith("m=")) {
                audio = line.startsWith("m=audio");
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).split(" ");
                if (stream == null) {
                    stream = new MediaStream(parts[0]);
                }
                if (audio) {
                    stream.addTrack(new AudioTrack(parts[1]));
                } else {
                    stream.addTrack(new VideoTrack(parts[1]));
                }
            }
        }
        return stream;
    }

    /**
     * Goes straight to COMPLETED once both descriptions are set, whatever candidates were added,
     * whereas real ICE gets there only through connectivity checks.
     */
    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW) {
            return;
        }
        for (IceConnectionState state : new IceConnectionState[]{IceConnectionState.CHECKING,
                IceConnectionState.CONNECTED, IceConnectionState.COMPLETED}) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Always stores the candidate and returns true; the real engine returns false while no remote
     * description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    /** The candidates the remote side has sent to this connection, in order. */
    public List<IceCandidate> getRemoteCandidates() {
        return remoteCandidates;
    }

    public void close() {
        if (iceState == IceConnectionState.CLOSED) {
            return;
        }
        iceState = IceConnectionState.CLOSED;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    /**
     * Only closes; unlike the real dispose, it frees no native objects and releases no local
     * streams.
     */
    public void dispose() {
        close();
    }

    /** CLOSED once close() or dispose() ran. */
    public IceConnectionState iceConnectionState() {
        return iceState;
    }
}
