/*
 * Pairs a participant id with the captured local stream; both are fixed in the constructor and
 * only readable afterwards.
 */
package com.telteria.video;

/**
 * <p>本地参与者</p>
 *
 */
public class LocalParticipant {

    private String participantId;
    private LocalStream localStream;

    public LocalParticipant(String participantId, LocalStream localStream) {
        this.participantId = participantId;
        this.localStream = localStream;
    }

    public String getParticipantId() {
        return participantId;
    }

    public LocalStream getLocalStream() {
        return localStream;
    }
}
