/*
 * Wraps one WebRTC MediaStream for display and control. The stream comes from the constructor or
 * setMediaStream; attach hooks a VideoRenderer built from the given callbacks onto its video
 * track, and detach unhooks it again. enableAudio and enableVideo switch the first audio or video
 * track on or off. close removes and disposes every track and drops the stream. The sender id and
 * uid strings are only stored and read back; the media code does not use them.
 */
package com.telteria.video;

import android.util.Log;

import java.util.LinkedList;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

class Stream {

    private String mUid;

    private String mSenderId;

    private MediaStream mMediaStream;


    private VideoTrack mLocalVideoTrack;


    private VideoRenderer mRenderer;

    private VideoRenderer.Callbacks mCallbacks;


    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        this.mSenderId = senderId;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public MediaStream getMediaStream() {
        return mMediaStream;
    }

    public Stream() {

    }

    public Stream(MediaStream stream) {
        this.mMediaStream = stream;
    }

    public void setMediaStream(MediaStream stream) {
        this.mMediaStream = stream;
    }


    /**
     * The callbacks are kept even when no stream is set, in which case only an error is logged.
     * Once a stream exists a renderer is always created, but it is added to a track only when the
     * stream has exactly one video track, so with zero or two video tracks nothing is drawn.
     */
    public void attach(VideoRenderer.Callbacks callbacks) {
        this.mCallbacks = callbacks;
        if (null == mMediaStream) {
            Log.e("WildStream", "displayVideo onStreamAdded ... ",
                    new Throwable("onStreamAdded stream null"));
            return;
        }
        mRenderer = new VideoRenderer(callbacks);

        LinkedList<VideoTrack> videoTracks = mMediaStream.videoTracks;
        if (null == videoTracks || 1 != videoTracks.size()) {
            return;
        }
        mLocalVideoTrack = videoTracks.get(0);
        mLocalVideoTrack.addRenderer(mRenderer);
    }



    public void detach() {
        // Uses the track recorded by attach, so attach must already have found a single video
        // track.
        mLocalVideoTrack.removeRenderer(mRenderer);
        this.mRenderer = null;
    }


    public void enableAudio(boolean isEnable) {
        LinkedList<AudioTrack> audioTracks = mMediaStream.audioTracks;
        AudioTrack track = audioTracks.get(0);
        track.setEnabled(isEnable);
    }

    public void enableVideo(boolean isEnable) {
        LinkedList<VideoTrack> videoTracks = mMediaStream.videoTracks;
        VideoTrack track = videoTracks.get(0);
        track.setEnabled(isEnable);
    }


    /**
     * Each track is removed from the stream, then disposed, iterating copies of the track lists;
     * the stream reference is cleared afterwards, so later calls throw.
     */
    public void close() {
        LinkedList<AudioTrack> audioTracks = new LinkedList<>(mMediaStream.audioTracks);
        LinkedList<VideoTrack> videoTracks = new LinkedList<>(mMediaStream.videoTracks);
        for (AudioTrack track : audioTracks) {
            mMediaStream.removeTrack(track);
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            mMediaStream.removeTrack(track);
            track.dispose();
        }

        this.mMediaStream = null;
    }


}
