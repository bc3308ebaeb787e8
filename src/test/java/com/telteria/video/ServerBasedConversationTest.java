/*
 * These tests cover server-based conversations through a local MediaServer. setUp starts the
 * services and the server, and registers an Events for carol before alice and bob join, so carol's
 * log is already present when Harness.join adds her later. sent idles, then filters the
 * conversation's message children by sender and type. field reads private ConversationImplAdvanced
 * state such as peerConnectionMap and pcPublish, so tests can check connection counts, states and
 * descriptions.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteria.client.DataSnapshot;
import com.telteria.client.TelteriaSync;
import com.telteria.server.MediaServer;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.ConversationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerBasedConversationTest {

    private VideoTokenService tokens;
    /**
     * Keyed by uid. Loops and allMatch over these values include carol, so her entry must be
     * present before the checks run.
     */
    private final Map<String, Harness.Events> events = new HashMap<>();
    private final Map<String, Conversation> conversations = new HashMap<>();
    private Harness.Children messages;

    @Before
    public void setUp() throws Exception {
        tokens = Harness.startServices("sbapp");
        new MediaServer(TelteriaSync.getReference("")).start();
        events.put("carol", new Harness.Events());
        Harness.aliceAndBob(ConversationMode.SERVER_BASED, events, conversations);
        // Bob's id is used because both users share one conversation id, as the invite test
        // asserts.
        messages = Harness.Children.of("video/conversations/" + conversations.get("bob").getId() + "/messages");
    }

    @After
    public void tearDown() {
        tokens.stop();
        TelteriaVideo.getInstance().dispose();
    }

    private List<Map<String, Object>> sent(String from, String type) {
        Harness.idle();
        List<Map<String, Object>> sent = new ArrayList<>();
        for (DataSnapshot message : messages.added) {
            @SuppressWarnings("unchecked")
            Map<String, Object> value = (Map<String, Object>) message.getValue();
            if (from.equals(value.get("from")) && type.equals(value.get("type"))) {
                sent.add(value);
            }
        }
        return sent;
    }

    /**
     * Looked up on ConversationImplAdvanced, so the conversation passed in must be that class.
     */
    private static Object field(Conversation conversation, String name) throws Exception {
        Field field = ConversationImplAdvanced.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(conversation);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void threeUsersSeeEachOtherUntilTheyLeave() throws Exception {
        conversations.get("alice").invite(Collections.singleton("carol"));
        Harness.join("carol", events, conversations);
        // Each of the three users must hold two remote streams, one per other user.
        Harness.runUntil("all three", () -> events.values().stream().allMatch(e -> e.streams.size() == 2));
        for (String uid : events.keySet()) {
            List<String> others = new ArrayList<>(events.keySet());
            others.remove(uid);
            for (String other : others) {
                assertTrue(uid + " sees " + other, events.get(uid).log.contains("participant " + other));
            }
            for (RemoteStream stream : events.get(uid).streams) {
                assertEquals(1, stream.getMediaStream().audioTracks.size());
                assertEquals(1, stream.getMediaStream().videoTracks.size());
                // No remote stream carries the user's own uid.
                assertNotEquals(uid, stream.getUid());
            }
        }

        // Alice's connection for bob is taken before bob leaves, to check later that it gets
        // closed.
        PeerConnection aliceFromBob = ((Map<String, PeerConnection>) field(conversations.get("alice"), "peerConnectionMap")).get("bob");
        Map<String, PeerConnection> bobsConnections = (Map<String, PeerConnection>) field(conversations.get("bob"), "peerConnectionMap");
        conversations.get("bob").disconnect();
        // Disconnect closes bob's connections but keeps them in his map, so all three entries
        // remain and each is CLOSED.
        assertEquals(3, bobsConnections.size());
        for (PeerConnection connection : bobsConnections.values()) {
            assertEquals(PeerConnection.IceConnectionState.CLOSED, connection.iceConnectionState());
        }
        Harness.runUntil("bob gone", () -> events.get("alice").log.contains("left bob")
                && events.get("carol").log.contains("left bob"));
        assertEquals("bob", events.get("alice").left.get(0).getRemoteStream().getUid());
        // The users node keeps alice and carol, in that key order.
        assertEquals(Arrays.asList("alice", "carol"), new ArrayList<>(
                Harness.Children.of("video/conversations/" + conversations.get("alice").getId() + "/users").keys()));
        assertEquals(PeerConnection.IceConnectionState.CLOSED, aliceFromBob.iceConnectionState());
        // With two users still present, neither gets "ended".
        assertTrue(!events.get("alice").log.contains("ended") && !events.get("carol").log.contains("ended"));
        conversations.get("carol").disconnect();
        // Once carol also leaves, alice is alone and gets "ended".
        Harness.runUntil("alice alone", () -> events.get("alice").log.contains("ended"));
        // Bob, already disconnected, hears nothing about carol leaving.
        assertFalse(events.get("bob").log.contains("left carol"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachUserPublishesOnceAndSubscribesWithAFreshSid() throws Exception {
        for (String uid : Arrays.asList("alice", "bob")) {
            List<Map<String, Object>> joins = sent(uid, "join");
            // Each user sends two joins: first as publisher, then as listener, with a different
            // sid that listens to the other user.
            assertEquals(2, joins.size());
            assertEquals("publisher", joins.get(0).get("ptype"));
            assertEquals("listener", joins.get(1).get("ptype"));
            assertNotEquals(joins.get(0).get("sid"), joins.get(1).get("sid"));
            assertEquals(uid.equals("alice") ? "bob" : "alice", joins.get(1).get("listen_to"));
            assertEquals(1, sent(uid, "offer").size());
            // The user sends one offer, for publishing, and answers on the listener sid, so the
            // server makes the offer for the subscription.
            assertEquals(joins.get(1).get("sid"), sent(uid, "answer").get(0).get("sid"));

            Conversation conversation = conversations.get(uid);
            PeerConnection publish = (PeerConnection) field(conversation, "pcPublish");
            // Because the client offered for publishing, the remote description on pcPublish is
            // the server's ANSWER.
            assertEquals(SessionDescription.Type.ANSWER, publish.getRemoteDescription().type);
            Map<String, PeerConnection> connections = (Map<String, PeerConnection>) field(conversation, "peerConnectionMap");
            for (PeerConnection connection : connections.values()) {
                assertEquals(1, connection.getRemoteCandidates().size());
            }
        }
    }

    @Test
    public void keepAliveGoesEveryThirtySecondsPerSessionUntilDisconnect() {
        // Advancing the main looper 30 seconds gives one keep-alive per session. That is two, with
        // different sids, and four after 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        List<Map<String, Object>> keepAlives = sent("alice", "keep-alive");
        assertEquals(2, keepAlives.size());
        assertNotEquals(keepAlives.get(0).get("sid"), keepAlives.get(1).get("sid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(4, sent("alice", "keep-alive").size());

        conversations.get("alice").disconnect();
        // After disconnect, another 60 seconds adds no keep-alives, so the timers have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(4, sent("alice", "keep-alive").size());
    }

    @Test
    public void inviteAsksAnotherUserIntoThisConversation() {
        Conversation alice = conversations.get("alice");
        alice.invite(Collections.singleton("carol"));
        DataSnapshot invite = Harness.waitForInvite("carol");
        assertEquals(Arrays.asList(alice.getId(), "server_based"),
                Arrays.asList(invite.child("cid").getValue(), invite.child("mode").getValue()));
        // The invite names the same conversation that bob already shares with alice.
        assertEquals(conversations.get("bob").getId(), alice.getId());
    }
}
