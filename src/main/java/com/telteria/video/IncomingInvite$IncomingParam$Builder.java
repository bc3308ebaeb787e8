package com.telteria.video;

import com.telteria.client.SyncReference;

/**
 * No field is checked. build() passes unset fields on as null.
 */
public class IncomingInvite$IncomingParam$Builder {
    SyncReference inviteRef;

    String invitorUid;

    String conversationId;

    String userId;

    String videoPath;

    String userData;

    public IncomingInvite$IncomingParam$Builder inviteRef(SyncReference reference) {
        inviteRef = reference;
        return this;
    }

    public IncomingInvite$IncomingParam$Builder invitorUid(String uId) {
        invitorUid = uId;
        return this;
    }

    /**
     * cId fills conversationId and invitorUid fills invitorUid. The constructor of IncomingInvite
     * reads these under swapped names.
     */
    public IncomingInvite$IncomingParam$Builder cId(String cId) {
        conversationId = cId;
        return this;
    }

    public IncomingInvite$IncomingParam$Builder uId(String uId) {
        userId = uId;
        return this;
    }

    public IncomingInvite$IncomingParam$Builder videoPath(String videoPath) {
        this.videoPath = videoPath;
        return this;
    }

    public IncomingInvite$IncomingParam$Builder userData(String userData) {
        this.userData = userData;
        return this;
    }

    public IncomingParam build() {
        return new IncomingParam(this);
    }
}
