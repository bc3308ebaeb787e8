/*
 * Holds the settings for inviting participants: a conversation mode, the set of participant ids
 * and the local stream to send. The constructor checks all three, and getMode returns the mode as
 * its lowercase name, such as "p2p".
 */
package com.telteria.video.bean;

import com.telteria.video.LocalStream;

import java.util.Set;

public class InviteOptions {

    private final ConversationMode mMode;

    private Set<String> mParticipantId;

    private LocalStream localStream;

    /**
     * Rejects a null mode, a null stream, and a null or empty id set. Emptiness is tested by
     * asking the set's iterator for a first element.
     */
    public InviteOptions(ConversationMode mode, Set<String> participantId, LocalStream localStream) {
        if (mode == null) {
            throw new IllegalArgumentException("ConversationMode 不能为空");
        }

        if (participantId == null || !participantId.iterator().hasNext()) {
            throw new IllegalArgumentException("ParticipantId 列表不能为空");
        }

        if (localStream == null) {
            throw new IllegalArgumentException("LocalStream 不能为空");
        }

        this.mMode = mode;
        this.mParticipantId = participantId;
        this.localStream = localStream;

    }

    public String getMode() {
        return mMode.toString();
    }

    public Set<String> getParticipantId() {
        return mParticipantId;
    }

    public LocalStream getLocalStream() {
        return localStream;
    }
}
