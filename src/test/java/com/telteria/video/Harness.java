package com.telteria.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.VideoException;
import com.telteria.video.listener.ConversationCallback;
import com.telteria.wilddogauth.TelteriaAuth;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the host and the other phone for the tests. */
final class Harness {

    private Harness() {
    }

    /** Runs the main looper (and lets background threads work) until done holds. */
    static void runUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SDK initialised, a fresh sync tree for appId, and the token service replacement the
     * client is pointed at.
     */
    static VideoTokenService startServices(String appId) throws IOException {
        TelteriaVideo.initializeTelteriaVideo(RuntimeEnvironment.getApplication(), appId);
        TelteriaSync.initializeApp(appId);
        VideoTokenService tokens = VideoTokenService.start();
        System.setProperty("telteria.video.api", tokens.getBaseUrl());
        return tokens;
    }

    /** Signs uid in and inits the client on the sync root; returns the client once config came. */
    static ConversationClient signInAndInit(String uid) {
        TelteriaAuth.getInstance().signIn(uid);
        final int before = ConversationClient.getConfig().getIceServers().size();
        final List<VideoException> results = new ArrayList<>();
        ConversationClient.init(TelteriaSync.getReference(""), results::add);
        runUntil("init", () -> results.size() == 1
                && ConversationClient.getConfig().getIceServers().size() > before);
        if (results.get(0) != null) {
            throw new AssertionError(results.get(0));
        }
        return TelteriaVideo.getInstance().getClient();
    }

    static LocalStream localStream() {
        return TelteriaVideo.getInstance().createLocalStream(
                new com.telteria.video.bean.LocalStreamOptions.Builder().build(), e -> {
                    throw new AssertionError(e);
                });
    }

    /** The latest invite record for uid, as the invitee's client sees it. */
    static DataSnapshot waitForInvite(String uid) {
        final List<DataSnapshot> invites = new ArrayList<>();
        TelteriaSync.getReference("video/invitations/" + uid).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                invites.add(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(SyncError error) {
            }
        });
        runUntil("an invite for " + uid, () -> !invites.isEmpty());
        return invites.get(invites.size() - 1);
    }

    /** The IncomingInvite that uid's client builds for the invite record. */
    @SuppressWarnings("unchecked")
    static IncomingInvite incomingInvite(String uid, DataSnapshot invite) {
        Map<String, Object> record = (Map<String, Object>) invite.getValue();
        return new IncomingInvite(new IncomingInvite.IncomingParam.Builder()
                .inviteRef(invite.getRef()).invitorUid((String) record.get("uid")).cId((String) record.get("cid"))
                .uId(uid).videoPath("video").mode((String) record.get("mode"))
                .userData((String) record.get("data")).build());
    }

    /** Accepts uid's invite with stream; returns uid's conversation. */
    static Conversation accept(String uid, DataSnapshot invite, LocalStream stream) {
        final Conversation[] conversation = new Conversation[1];
        incomingInvite(uid, invite).accept(new com.telteria.video.bean.ConnectOptions(stream, null),
                (ConversationCallback) (c, e) -> conversation[0] = c);
        return conversation[0];
    }
}
