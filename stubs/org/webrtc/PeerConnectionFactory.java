// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

import android.content.Context;

import java.util.List;

/** Makes the stand-in streams, tracks, sources and peer connections. */
public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
    }

    private int nextTrackId;

    public PeerConnectionFactory(Options options) {
    }

    public static void initializeInternalTracer() {
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void stopAecDump() {
    }

    public void dispose() {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * Here and in createAudioTrack a factory-wide counter is appended to the id, so equal ids give
     * distinct tracks; the real factory keeps the id as given.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id + "-" + nextTrackId++);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id + "-" + nextTrackId++);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
