/*
 * Test helpers that run the Robolectric main looper and act as the other phone. startServices has
 * to run first: it initialises the SDK and the sync app under one app id and points the client at
 * a fresh token service. signInAndInit then returns an initialised client. The invitee helpers
 * watch video/invitations/<uid>, build an IncomingInvite from a record and accept it, and
 * aliceAndBob chains these steps into a connected two-party conversation. The listener classes
 * only record what they are told, in lists that tests read after running the looper.
 */
package com.telteria.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.ConnectOptions;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.InviteOptions;
import com.telteria.video.bean.LocalStreamOptions;
import com.telteria.video.bean.VideoException;
import com.telteria.video.listener.MeetingCastStateListener;
import com.telteria.wilddogauth.TelteriaAuth;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** Plays the host and the other phone for the tests. */
final class Harness {

    /**
     * The constructor is private because the class has only static members.
     */
    private Harness() {
    }

    /** Runs the main looper (and lets background threads work) until done holds. */
    static void runUntil(String what, BooleanSupplier done) {
        // Each round runs the looper before checking, so a condition met by the first idle returns
        // without sleeping. The 5 ms sleeps give background threads time, about 10 seconds in all
        // before the test fails naming what it waited for.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The method declares no checked exceptions, so an interruption becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where these tests receive their
        // listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SDK initialised, a fresh sync tree for appId, and the token service replacement the
     * client is pointed at.
     */
    static VideoTokenService startServices(String appId) throws IOException {
        // The application context must be set before getInstance. The system property must be set
        // before any init reads it.
        TelteriaVideo.initializeTelteriaVideo(RuntimeEnvironment.getApplication(), appId);
        TelteriaSync.initializeApp(appId);
        VideoTokenService tokens = VideoTokenService.start();
        System.setProperty("telteria.video.api", tokens.getBaseUrl());
        return tokens;
    }

    /** Signs uid in and inits the client on the sync root; init reports success once config came. */
    static ConversationClient signInAndInit(String uid) {
        TelteriaAuth.getInstance().signIn(uid);
        // The static ICE list grows with each init, so the size is taken first. A successful init
        // has to add exactly two entries.
        final int before = ConversationClient.getConfig().getIceServers().size();
        final List<VideoException> results = new ArrayList<>();
        ConversationClient.init(TelteriaSync.getReference(""), results::add);
        // Waits for exactly one callback result.
        runUntil("init", () -> results.size() == 1);
        // A null result means success. A success without the two new ICE servers means init
        // answered before the configuration arrived, and that counts as a failure.
        if (results.get(0) != null || ConversationClient.getConfig().getIceServers().size() != before + 2) {
            throw new AssertionError("init reported " + results.get(0) + " before the config came");
        }
        // The client is read from the SDK instance after init.
        return TelteriaVideo.getInstance().getClient();
    }

    static LocalStream localStream() {
        // Uses the default options. The error callback throws an AssertionError instead of letting
        // a failed capture go unnoticed.
        return TelteriaVideo.getInstance().createLocalStream(
                new LocalStreamOptions.Builder().build(), e -> {
                    throw new AssertionError(e);
                });
    }

    /** The latest invite record for uid, as the invitee's client sees it. */
    static DataSnapshot waitForInvite(String uid) {
        // Each call attaches a new listener. That listener also reports records already present as
        // added, which the tests rely on when the invite was written before the wait.
        Children invites = Children.of("video/invitations/" + uid);
        runUntil("an invite for " + uid, () -> !invites.added.isEmpty());
        // Takes the last added snapshot; earlier records stay in the list.
        return invites.added.get(invites.added.size() - 1);
    }

    /** Records the child events at a location of the sync tree. */
    static class Children implements ChildEventListener {
        /**
         * Each list keeps snapshots in the order they were delivered.
         */
        final List<DataSnapshot> added = new ArrayList<>();
        final List<DataSnapshot> changed = new ArrayList<>();
        final List<DataSnapshot> removed = new ArrayList<>();

        static Children of(String path) {
            Children children = new Children();
            TelteriaSync.getReference(path).addChildEventListener(children);
            return children;
        }

        /** The keys there now, once the looper has delivered the events. */
        Set<String> keys() {
            // Runs the looper first so pending events are in the lists. Keys come back sorted as
            // added minus removed, so with added a and b and removed a, the result is {b}.
            idle();
            Set<String> keys = new TreeSet<>();
            for (DataSnapshot snapshot : added) {
                keys.add(snapshot.getKey());
            }
            for (DataSnapshot snapshot : removed) {
                keys.remove(snapshot.getKey());
            }
            return keys;
        }

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            added.add(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            changed.add(snapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            removed.add(snapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(SyncError error) {
        }
    }

    /** The IncomingInvite that uid's client builds for the invite record. */
    @SuppressWarnings("unchecked")
    static IncomingInvite incomingInvite(String uid, DataSnapshot invite) {
        // Reads the uid, cid, mode and data fields of the record. inviteRef lets the invite write
        // its answer back to this record.
        Map<String, Object> record = (Map<String, Object>) invite.getValue();
        return new IncomingInvite(new IncomingInvite.IncomingParam.Builder()
                .inviteRef(invite.getRef()).invitorUid((String) record.get("uid")).cId((String) record.get("cid"))
                .uId(uid).videoPath("video").mode((String) record.get("mode"))
                .userData((String) record.get("data")).build());
    }

    /** Accepts uid's invite with stream; returns uid's conversation. */
    static Conversation accept(String uid, DataSnapshot invite, LocalStream stream) {
        // The array is read as soon as accept returns, so it holds a conversation only if the
        // callback ran before then, and null otherwise.
        final Conversation[] conversation = new Conversation[1];
        incomingInvite(uid, invite).accept(new ConnectOptions(stream, null), (c, e) -> conversation[0] = c);
        return conversation[0];
    }

    /**
     * Signs alice in; her client invites bob to a conversation of the mode, and bob accepts. The
     * events and conversations of both are put under their uids.
     */
    static ConversationClient aliceAndBob(ConversationMode mode, Map<String, Events> events,
                                          Map<String, Conversation> conversations) {
        // The Events are stored first so the invite callback and join can look them up by uid.
        events.put("alice", new Events());
        events.put("bob", new Events());
        ConversationClient client = signInAndInit("alice");
        // The invite listener must be set before inviteToConversation, which throws without one.
        client.setInviteListener(new ClientEvents());
        // Alice's conversation is stored and given her listener only when the callback fires,
        // after bob has accepted.
        client.inviteToConversation(new InviteOptions(mode, Collections.singleton("bob"), localStream()), (c, e) -> {
            conversations.put("alice", c);
            c.setConversationListener(events.get("alice"));
        });
        // Waits for bob's invite record and then accepts it.
        join("bob", events, conversations);
        // Done when each side holds exactly one remote stream in its Events.
        runUntil("alice and bob", () -> events.get("alice").streams.size() == 1 && events.get("bob").streams.size() == 1);
        return client;
    }

    /** uid accepts the invite waiting for it. */
    static void join(String uid, Map<String, Events> events, Map<String, Conversation> conversations) {
        // Bob's listener is attached after accept returns, to the conversation it gave back.
        Conversation conversation = accept(uid, waitForInvite(uid), localStream());
        conversation.setConversationListener(events.get(uid));
        conversations.put(uid, conversation);
    }

    /** Records what a meeting-cast listener is told. */
    static class CastEvents implements MeetingCastStateListener {
        /**
         * Keeps states and events in order of arrival. urls holds the map from the most recent
         * onStarted.
         */
        final List<String> log = new ArrayList<>();
        Map<String, String> urls;

        @Override
        public void onMeetingCastStateChanged(String meetingId, String state, Map<String, String> info) {
            // Only the state string is logged; meetingId and info are dropped.
            log.add(state);
        }

        @Override
        public void onStarted(String participantId, Map<String, String> urls) {
            log.add("started " + participantId);
            this.urls = urls;
        }

        @Override
        public void onSwitchParticipant(String participantId) {
            log.add("switched " + participantId);
        }

        @Override
        public void onStopped() {
            log.add("stopped");
        }

        @Override
        public void onError(VideoException e) {
            log.add("error " + e.getCode());
        }
    }

    /** Records what a client's invite listener is told. */
    static class ClientEvents implements ConversationClient.Listener {
        final List<String> log = new ArrayList<>();
        /**
         * Holds both incoming and canceled invites, so one invite can appear twice; the
         * cancellation tests compare entries 0 and 2.
         */
        final List<IncomingInvite> invites = new ArrayList<>();

        @Override
        public void onStartListeningForInvites(ConversationClient conversationClient) {
            log.add("start");
        }

        @Override
        public void onFailedToStartListening(ConversationClient conversationClient, VideoException exception) {
            log.add("failed");
        }

        @Override
        public void onStopListeningForInvites(ConversationClient conversationClient) {
            log.add("stop");
        }

        @Override
        public void onIncomingInvite(ConversationClient conversationClient, IncomingInvite incomingInvite) {
            log.add("invite");
            invites.add(incomingInvite);
        }

        @Override
        public void onIncomingInviteCanceled(ConversationClient conversationClient, IncomingInvite incomingInvite) {
            log.add("canceled");
            invites.add(incomingInvite);
        }
    }

    /** Records what a conversation's listeners are told. */
    static class Events implements Conversation.Listener {
        final List<String> log = new ArrayList<>();
        /**
         * Takes a participant's stream if it already has one when it connects, plus any added
         * later. aliceAndBob waits on this list's size.
         */
        final List<RemoteStream> streams = new ArrayList<>();
        /**
         * Participants reported as disconnected, in order.
         */
        final List<Participant> left = new ArrayList<>();

        @Override
        public void onConnected(Conversation room) {
            log.add("connected");
        }

        @Override
        public void onConnectFailed(Conversation room, VideoException e) {
            log.add("failed");
        }

        @Override
        public void onDisconnected(Conversation room, VideoException e) {
            log.add("disconnected");
        }

        @Override
        public void onParticipantConnected(Conversation room, Participant participant) {
            log.add("participant " + participant.getParticipantId());
            if (participant.getRemoteStream() != null) {
                streams.add(participant.getRemoteStream());
            }
            participant.setListener(new Participant.Listener() {
                @Override
                public void onStreamAdded(RemoteStream remoteStream) {
                    streams.add(remoteStream);
                }

                @Override
                public void onStreamRemoved(RemoteStream remoteStream) {
                }

                @Override
                public void onError(VideoException e) {
                }
            });
        }

        @Override
        public void onParticipantDisconnected(Conversation room, Participant participant) {
            log.add("left " + participant.getParticipantId());
            left.add(participant);
        }

        @Override
        public void onConversationEnded(Conversation room, VideoException e) {
            log.add("ended");
        }

        @Override
        public void onFailedToConnectParticipant(Conversation room, Participant participant, VideoException e) {
            log.add("participant failed");
        }
    }
}
