/*
 * Represents a remote participant by a non-empty id and the stream it currently sends, and relays
 * stream changes to one registered Listener. Package code sets the stream and calls the notify
 * methods, which dereference listener directly, so setListener must come first.
 */
package com.telteria.video;

import android.text.TextUtils;

import com.telteria.video.bean.VideoException;

/**
 * <p>参与者</p>
 *
 */
public class Participant{

    private String participantId;
    private RemoteStream remoteStream;

    private Listener listener;

    public Participant(String participantId) {
        // TextUtils.isEmpty rejects both null and "", so every Participant has an id.
        if (TextUtils.isEmpty(participantId)){
            throw new IllegalArgumentException("参与者id不能为空");
        }
        this.participantId = participantId;
    }

    public Participant(String participantId, RemoteStream remoteStream) {
        this(participantId);
        this.remoteStream = remoteStream;
    }

    public String getParticipantId() {
        return participantId;
    }

    public RemoteStream getRemoteStream() {
        return remoteStream;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    final void notifyStreamAdded(){
        listener.onStreamAdded(remoteStream);
    }

    final void setRemoteStream(RemoteStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    final void notifyStreamRemoved(){
        // The stream is handed to the listener before the field is cleared, so getRemoteStream
        // returns null afterwards.
        listener.onStreamRemoved(remoteStream);
        remoteStream = null;
    }

    private void notifyError(VideoException e){
        listener.onError(e);
    }

    public interface Listener{
        void onStreamAdded(RemoteStream remoteStream);
        void onStreamRemoved(RemoteStream remoteStream);
        void onError(VideoException e);
    }
}
