/*
 * Wraps the MediaStream held by Stream and adds display and track control. attach shows the first
 * video track in a TelteriaVideoView through a VideoRenderer and keeps both so detach can undo it.
 * enableAudio and enableVideo toggle only the first audio or video track, and close removes and
 * disposes every track, then clears the stream.
 */
package com.telteria.video;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

class VideoStream extends Stream {
    private String streamId;
    private VideoRenderer renderer;
    private VideoTrack videoTrack;

    final String getStreamId() {
        return streamId;
    }

    final void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    final MediaStream getStream() {
        return getMediaStream();
    }

    VideoStream() {
    }

    private VideoStream(MediaStream s) {
        super(s);
    }

    final void setStream(MediaStream stream) {
        setMediaStream(stream);
    }


    /**
     * Renders only the first video track; a stream without video tracks renders nothing. Calling
     * this again detaches the previous renderer first.
     */
    public void attach(TelteriaVideoView videoView) {
        detach();
        MediaStream stream = getMediaStream();
        if (stream == null) {
            Log.e("WildStream", "displayVideo onStreamAdded ... ", new Throwable("onStreamAdded stream null"));
            return;
        }

        List<VideoTrack> videoTracks = stream.videoTracks;
        if (videoTracks != null && !videoTracks.isEmpty()) {
            renderer = new VideoRenderer(videoView);
            videoTrack = videoTracks.get(0);
            videoTrack.addRenderer(renderer);
        }
    }

    /**
     * Does nothing when no renderer is attached, which is why attach can call it unconditionally.
     * renderer and videoTrack are set together in attach, so videoTrack is non-null whenever
     * renderer is.
     */
    public void detach() {
        if (renderer != null) {
            videoTrack.removeRenderer(renderer);
            renderer.dispose();
            renderer = null;
        }
    }

    //true 打开音频轨
//false 关掉音轨
    public void enableAudio(boolean enable) {
        // Needs a stream with at least one audio track, since get(0) on an empty list throws. With
        // two audio tracks, only the first is switched.
        MediaStream stream = getMediaStream();
        LinkedList<AudioTrack> audioTracks = stream.audioTracks;
        AudioTrack audioTrack = audioTracks.get(0);
        audioTrack.setEnabled(enable);
    }

    //true 打开摄像头
    //false 关闭摄像头
    public void enableVideo(boolean enable) {
        // Same rule as enableAudio, applied to the first video track.
        MediaStream stream = getMediaStream();
        LinkedList<VideoTrack> videoTracks = stream.videoTracks;
        VideoTrack videoTrack = videoTracks.get(0);
        videoTrack.setEnabled(enable);
    }

    //release 资源
    public void close() {
        // Requires a non-null stream. After close it is null, so attach only logs an error until
        // setStream supplies a new stream.
        MediaStream stream = getMediaStream();
        // The loops iterate copies of the stream's lists, since removeTrack changes those lists.
        LinkedList<AudioTrack> audioTracks = new LinkedList<>(stream.audioTracks);
        LinkedList<VideoTrack> videoTracks = new LinkedList<>(stream.videoTracks);
        for (AudioTrack audioTrack : audioTracks) {
            stream.removeTrack(audioTrack);
            audioTrack.dispose();
        }
        for (VideoTrack videoTrack : videoTracks) {
            stream.removeTrack(videoTrack);
            videoTrack.dispose();
        }
        setMediaStream(null);
    }
}
