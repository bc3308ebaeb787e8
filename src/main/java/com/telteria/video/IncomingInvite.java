/*
 * Holds an invitation received by this user and answers it through the shared sync store. Its
 * fields come from an IncomingParam built with the Builder. accept or reject writes the invite
 * node's status, which the inviting side watches. accept also picks a conversation class from the
 * stored mode string and registers this user's presence under conversations/<cid>/users. The
 * status field mirrors only what this object last wrote, not later remote changes.
 */
package com.telteria.video;

import com.telteria.client.SyncReference;
import com.telteria.video.bean.ConnectOptions;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.ConversationCallback;
import com.telteria.video.listener.ConversationCompleteListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>邀请</p>
 *
 */
public class IncomingInvite implements Serializable{
    private String fromParticipantId;
    private String conversationId;
    private String userId;
    private String videoPath;
    /**
     * Store node of the invite itself; status writes merge into it via updateChildren, so its
     * other fields stay as stored.
     */
    private SyncReference inviteRef;
    private String userData;
    private String status;
    /**
     * Mode string as stored by the inviter. It is compared with the string form of
     * ConversationMode.SERVER_BASED, and any other value, null included, gives a plain
     * Conversation.
     */
    private String mode;

    private Conversation conversation;

    /**
     * Status starts as "accepting".
     */
    IncomingInvite(IncomingParam incomingParam){
        fromParticipantId = incomingParam.getInvitorUid();
        conversationId = incomingParam.getCId();
        inviteRef = incomingParam.getInviteRef();
        userId = incomingParam.getUId();
        videoPath = incomingParam.getVideoPath();
        this.status = "accepting";
        userData = incomingParam.userData;
        mode = incomingParam.getMode();
    }

    public String getFromPariticpantId() {
        return fromParticipantId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getStatus() {
        return status;
    }

    public String getUserData() {
        return userData;
    }

    /**
     * Marks the invite "accepting" in the store first so the inviting side can react, then builds
     * the conversation of the invite's mode and writes this user's presence under it.
     */
    public void accept(ConnectOptions options,ConversationCallback callBack) {
        status = "accepting";
        Map<String, Object> map = new HashMap<>();
        map.put("status","accepting");
        inviteRef.updateChildren(map);
        // Conversation data lives under root/<videoPath>, independent of where the invite node
        // sits in the tree.
        SyncReference reference = inviteRef.getRoot().child(videoPath);
        // Success needs no handling because callBack gets the conversation directly below; only a
        // creation failure is reported, with a null conversation and an invitation-failed code.
        ConversationCompleteListener completeListener = new ConversationCompleteListener() {
            @Override
            public void onSuccess(Conversation conversation) {
            }

            @Override
            public void onError(VideoException exception) {
                callBack.onConversation(null,new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_FAILED, "Conversation invitation failed .Failure to create a Conversation"));
            }
        };
        if (ConversationMode.SERVER_BASED.toString().equals(mode)) {
            // The server-based variant gets the parent of the videoPath node plus the mode, while
            // the plain one gets the videoPath node itself.
            conversation = new ConversationImplAdvanced(conversationId, options.getLocalStream(), reference.getParent(), userId, mode, completeListener);
        } else {
            conversation = new Conversation(conversationId, options.getLocalStream(), reference, userId, completeListener);
        }
        // The disconnect hook is registered before the presence flag is written, so a dropped
        // connection makes the store delete users/<userId> rather than leave it set.
        reference.child("conversations/" + conversationId + "/users/" + userId).onDisconnect().removeValue();
        reference.child("conversations/" + conversationId + "/users/" + userId).setValue(true);
        // Reported right after construction, without waiting for completeListener; a failure
        // through onError produces a separate call with a null conversation.
        callBack.onConversation(conversation,null);
    }

    /**
     * Records the refusal locally and in the store. The inviter's listener then sees "rejected",
     * detaches and reports onRejected; no conversation or presence entry is created.
     */
    public void reject() {
        status = "rejected";
        Map<String, Object> map = new HashMap<>();
        map.put("status", "rejected");
        inviteRef.updateChildren(map);
    }

    /**
     * Immutable bundle of the invite's reference and fields, filled only through Builder; values
     * are taken as given with no null checks, so an unset Builder field becomes null.
     */
    static final class IncomingParam {
        private final SyncReference inviteRef;
        private final String invitorUid;
        private final String conversationId;
        private final String userId;
        private final String videoPath;
        private final String mode;
        final String userData;

        IncomingParam(Builder builder) {
            inviteRef = builder.inviteRef;
            invitorUid = builder.invitorUid;
            conversationId = builder.conversationId;
            userId = builder.userId;
            videoPath = builder.videoPath;
            mode = builder.mode;
            userData = builder.userData;
        }

        SyncReference getInviteRef() {
            return inviteRef;
        }

        String getInvitorUid() {
            return invitorUid;
        }

        String getCId() {
            return conversationId;
        }

        String getUId() {
            return userId;
        }

        String getVideoPath() {
            return videoPath;
        }

        String getMode() {
            return mode;
        }

        /**
         * Each setter overwrites its field and returns this for chaining; build can be called
         * repeatedly, each time making a new IncomingParam from the current values.
         */
        public static class Builder {
            SyncReference inviteRef;

            String invitorUid;

            String conversationId;

            String userId;

            String videoPath;

            String mode;

            String userData;

            public Builder inviteRef(SyncReference reference) {
                inviteRef = reference;
                return this;
            }

            public Builder invitorUid(String uId) {
                invitorUid = uId;
                return this;
            }

            public Builder cId(String cId) {
                conversationId = cId;
                return this;
            }

            public Builder uId(String uId) {
                userId = uId;
                return this;
            }

            public Builder videoPath(String videoPath) {
                this.videoPath = videoPath;
                return this;
            }

            public Builder mode(String mode) {
                this.mode = mode;
                return this;
            }

            public Builder userData(String userData) {
                this.userData = userData;
                return this;
            }

            public IncomingParam build() {
                return new IncomingParam(this);
            }
        }
    }
}
