/*
 * Sends one video invitation to a participant through the sync store and tracks its answer. The
 * constructor writes the invite record under a fresh push key and attaches childListener to that
 * participant's invitations node. When the invitee changes the status, the listener forwards each
 * step to the InviteStateListener. On "accepting" it writes "accepted" back. On seeing "accepted"
 * it records this user's presence and stops listening, and on "rejected" it stops listening.
 * cancel deletes the stored record and detaches the listener.
 */
package com.telteria.video;

import android.util.Log;

import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.video.bean.InviteStaus;
import com.telteria.video.listener.InviteStateListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>发送邀请通知</p>
 *
 */
public class OutgoingInvite {
    private SyncReference reference;
    private String participantId;
    private String conversationId;
    /**
     * Maps invitee id to the push key of its stored invite; the constructor adds exactly one entry
     * and cancel empties it.
     */
    private Map<String,String> pushKeys = new HashMap<>();
    private final String uid;
    private final InviteStateListener listener;

    /**
     * Null until the first status change arrives, then the last status read from any changed
     * record under this participant, other inviters' included, since it is assigned before the uid
     * check.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * The invite is stored at invitations/<participantId>/<pushKey>.
     */
    public OutgoingInvite(OutgoingParam param){
        reference = param.getReference();
        participantId = param.getParticipantId();
        this.listener = param.getListener();
        uid = param.getUserId();
        conversationId = param.getConversationId();
        Map<String, Object> invite = new HashMap<>();
        invite.put("uid",uid);
        invite.put("cid",conversationId);
        invite.put("mode",param.getMode());
        invite.put("status",String.valueOf(InviteStaus.PENDING));
        invite.put("data",param.getUserData());
        // Only the key of the pushed reference is used; the record itself is written at
        // invitations/<participantId>/<key>.
        String pushKey = reference.push().getKey();
        pushKeys.put(participantId,pushKey);
        // Registering removal before the write means a dropped connection deletes the pending
        // invite instead of leaving it for the invitee.
        reference.child("invitations/"+participantId+"/"+pushKey).onDisconnect().removeValue();
        reference.child("invitations/"+participantId+"/"+pushKey).setValue(invite, new SyncReference.CompletionListener() {
            @Override
            public void onComplete(SyncError telteriaError, SyncReference telteriaRef) {

            }
        });
        // The listener is on the parent node, so status changes of any invite to this participant
        // are observed; those of other inviters are ignored below.
        reference.child("invitations/"+participantId+"/").addChildEventListener(childListener);
    }

    private ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // conversationId is replaced by the record's cid, so the conversation joined on
            // "accepted" is the one stored in the record.
            Map map = (Map) dataSnapshot.getValue();
            status = (String) map.get("status");
            conversationId = (String) map.get("cid");
            // The parent key is the participant id, and it is what the listener receives.
            String inviteeId = dataSnapshot.getRef().getParent().getKey();
            Log.e("wild-video","invite status=="+status+",pId=="+inviteeId);
            // The record's uid names the inviter, so only invites sent by this user drive the
            // flow. Example: invitee writes "accepting", this writes "accepted" to the same key,
            // that change returns here as a second onChildChanged, and presence is written and the
            // listener removed.
            if (uid.equals(map.get("uid"))) {
                switch (status) {
                    case "rejected":
                        removeListener(participantId);
                        listener.onRejected(inviteeId);
                        break;
                    case "accepting":
                        Map<String, Object> accepts = new HashMap<>();
                        accepts.put("status","accepted");
                        // Targets the changed record's own key from the snapshot, not the key kept
                        // in pushKeys; the write triggers the next onChildChanged with "accepted".
                        reference.child("invitations/"+participantId+"/"+dataSnapshot.getKey()).updateChildren(accepts);
                        listener.onAccepting(inviteeId);
                        break;
                    case "accepted":
                        // Presence is written only once the handshake reaches "accepted", with the
                        // same disconnect cleanup the invitee uses.
                        reference.child("conversations/"+conversationId+"/users/"+uid).onDisconnect().removeValue();
                        reference.child("conversations/"+conversationId+"/users/"+uid).setValue(true);
                        // After detaching, later changes to the record are no longer observed.
                        removeListener(participantId);
                        listener.onAccepted(inviteeId);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(SyncError telteriaError) {

        }
    };

    /**
     * Must name the same node and the same childListener instance that the constructor attached.
     */
    private void removeListener(String inviteeId){
        reference.child("invitations/"+inviteeId+"/").removeEventListener(childListener);
    }

    public void cancel(){
        // Removes the stored invite by push key and stops listening for its status. The path uses
        // the participantId field, and the constructor stores only one key.
        removeListener(participantId);
        for (Iterator it = pushKeys.keySet().iterator(); it.hasNext();) {
            String inviteeId = (String) it.next();
            String pushKey = pushKeys.get(inviteeId);
            reference.child("invitations/"+participantId+"/"+pushKey).removeValue();
        }
        pushKeys.clear();
    }

    private void removeAllInvites() {
        for (Iterator it = pushKeys.keySet().iterator(); it.hasNext();) {
            String inviteeId = (String) it.next();
            String pushKey = pushKeys.get(inviteeId);
            reference.child("invitations/"+participantId+"/"+pushKey).removeValue();
        }
        pushKeys.clear();
    }

    private String getConversationId() {
        return conversationId;
    }
    private String getParticipantId() {
        return participantId;
    }

    /**
     * Immutable inputs for one outgoing invite; mode and userData go into the stored record as
     * given, and reference is the root for both invitations and conversations paths.
     */
    static final class OutgoingParam {
        private final SyncReference reference;
        private final String userId;
        private final String participantId;
        private final String conversationId;
        private final InviteStateListener listener;
        private final String userData;
        private final String mode;

        OutgoingParam (Builder builder) {
            this.reference = builder.videoReference;
            this.userId = builder.userId;
            this.participantId = builder.participantId;
            this.conversationId = builder.conversationId;
            this.listener = builder.listener;
            this.userData = builder.userData;
            this.mode = builder.mode;
        }

        public final SyncReference getReference() {
            return this.reference;
        }

        public final String getUserId() {
            return this.userId;
        }

        public final String getParticipantId() {
            return this.participantId;
        }

        public final String getConversationId() {
            return this.conversationId;
        }

        public final InviteStateListener getListener() {
            return this.listener;
        }

        public final String getUserData() {
            return this.userData;
        }

        public final String getMode() {
            return this.mode;
        }
        /**
         * The package-private constructor limits building to this package; setters chain, and
         * unset fields stay null.
         */
        public static class Builder {

            private SyncReference videoReference;
            private String userId;
            private String participantId;
            private String conversationId;
            private InviteStateListener listener;
            private String userData;
            private String mode;

            Builder() {
            }

            public OutgoingInvite.OutgoingParam.Builder videoReference(SyncReference reference) {
                this.videoReference = reference;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder userId(String userId) {
                this.userId = userId;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder participantId(String participantId) {
                this.participantId = participantId;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder conversationId(String conversationId) {
                this.conversationId = conversationId;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder userData(String userData) {
                this.userData = userData;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder mode(String mode) {
                this.mode = mode;
                return this;
            }

            public OutgoingInvite.OutgoingParam.Builder inviteStateListener(InviteStateListener listener) {
                this.listener = listener;
                return this;
            }

            public OutgoingInvite.OutgoingParam build() {
                return new OutgoingInvite.OutgoingParam(this);
            }
        }
    }
}
