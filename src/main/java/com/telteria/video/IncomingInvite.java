package com.telteria.video;

import com.telteria.client.SyncReference;
import com.telteria.video.bean.ConnectOptions;
import com.telteria.video.bean.VideoException;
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
    private SyncReference inviteRef;
    private String userData;
    private String status;

    private Conversation conversation;

    /**
     * conversationId is taken from the invitor uid and fromParticipantId from the cid. Status
     * starts as "accepting".
     */
    IncomingInvite(IncomingParam incomingParam){
        fromParticipantId = incomingParam.getCId();
        conversationId = incomingParam.getInvitorUid();
        inviteRef = incomingParam.getInviteRef();
        userId = incomingParam.getUId();
        videoPath = incomingParam.getVideoPath();
        this.status = "accepting";
        userData = incomingParam.userData;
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
     * the conversation.
     */
    public void accept(ConnectOptions options,ConversationCallback callBack) {
        status = "accepting";
        Map map = new HashMap<String,String>();
        map.put("status","accepting");
        inviteRef.updateChildren(map);
        // videoPath is resolved from the root of the invite reference, not relative to the invite
        // node.
        SyncReference reference = inviteRef.getRoot().child(videoPath);
        conversation = new Conversation(conversationId, options.getLocalStream(), reference, userId, new ConversationCompleteListener() {
            private IncomingInvite invite;
            @Override
            public void onSuccess(Conversation conversation) {
            }

            @Override
            public void onError(VideoException exception) {
                callBack.onConversation(null,new VideoException(40201, "Conversation invitation failed .Failure to create a Conversation"));
            }
        });
        // Called right away with the conversation, regardless of onSuccess. onError may later call
        // the callback again with null.
        callBack.onConversation(conversation,null);
    }

    /**
     * Only writes "rejected" to the store. No conversation is created.
     */
    public void reject() {
        status = "rejected";
        Map map = new HashMap<String,String>();
        map.put("status", "rejected");
        inviteRef.updateChildren(map);
    }

}
