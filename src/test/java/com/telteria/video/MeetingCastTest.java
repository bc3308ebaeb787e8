/*
 * These tests cover the meeting-cast addon of a server-based conversation between alice and bob.
 * setUp starts the token and sync services, starts a MediaServer on the root reference, and joins
 * both users. It then gets alice's addon with a CastEvents listener that logs callbacks and keeps
 * the announced URLs. castRequests reads alice's "cast-" messages from the conversation's message
 * children, so each test can compare what was sent with what the listener heard. tearDown stops
 * the token service and disposes the video singleton.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeetingCastTest {

    private VideoTokenService tokens;
    /**
     * Logs each callback as a string such as "started bob" or "error 40312", and stores the
     * published URLs by kind ("rtmp", "hls").
     */
    private final Harness.CastEvents cast = new Harness.CastEvents();
    private final Map<String, Conversation> conversations = new HashMap<>();
    private ConversationClient client;
    private MeetingCastAddon addon;
    private Harness.Children messages;
    /**
     * The conversation id. It appears in the messages path and at the end of every expected cast
     * URL.
     */
    private String cid;

    @Before
    public void setUp() throws Exception {
        tokens = Harness.startServices("castapp");
        new MediaServer(TelteriaSync.getReference("")).start();
        client = Harness.aliceAndBob(ConversationMode.SERVER_BASED, new HashMap<>(), conversations);
        cid = conversations.get("alice").getId();
        messages = Harness.Children.of("video/conversations/" + cid + "/messages");
        addon = client.getMeetingCastAddon(conversations.get("alice"), cast);
    }

    @After
    public void tearDown() {
        tokens.stop();
        TelteriaVideo.getInstance().dispose();
    }

    /** The cast requests alice has sent, as "type caster url". */
    private List<String> castRequests() {
        // Idling first delivers pending sync events, so messages.added holds everything sent so
        // far.
        Harness.idle();
        List<String> requests = new ArrayList<>();
        for (DataSnapshot message : messages.added) {
            String type = (String) message.child("type").getValue();
            if ("alice".equals(message.child("from").getValue()) && type.startsWith("cast-")) {
                // A missing field joins in as "null", so a stop request reads "cast-down null
                // null".
                requests.add(type + " " + message.child("caster").getValue() + " " + message.child("url").getValue());
            }
        }
        return requests;
    }

    @Test
    public void castStartsSwitchesAndStops() {
        addon.start("bob");
        // Waits until the listener has logged the first callback, since the answer arrives
        // asynchronously.
        Harness.runUntil("the cast", () -> cast.log.size() == 1);
        // The request carries the push URL for app "castapp" and this conversation. The listener
        // then receives the live rtmp and hls URLs built from the same pair.
        assertEquals(Collections.singletonList("cast-up bob rtmp://127.0.0.1:1935/push/castapp/" + cid), castRequests());
        assertEquals(Collections.singletonList("started bob"), cast.log);
        assertEquals("rtmp://127.0.0.1:1935/live/castapp/" + cid, cast.urls.get("rtmp"));
        assertEquals("http://127.0.0.1:8080/hls/castapp/" + cid, cast.urls.get("hls"));

        addon.switchParticipant("alice");
        Harness.runUntil("the switch", () -> cast.log.size() == 2);
        addon.stop();
        Harness.runUntil("the stop", () -> cast.log.size() == 3);
        assertEquals(Arrays.asList("started bob", "switched alice", "stopped"), cast.log);
        // subList(1, 3) skips the first "cast-up" request checked above.
        assertEquals(Arrays.asList("cast-change alice null", "cast-down null null"), castRequests().subList(1, 3));
    }

    @Test
    public void requestsOutOfStateAreRefusedWithoutSending() {
        // Of the five calls in this test, only start("bob") sends a message. The others, made
        // before a start or while already casting, are answered locally with error 40312.
        addon.switchParticipant("bob");
        addon.stop();
        assertTrue(castRequests().isEmpty());
        addon.start("bob");
        Harness.runUntil("the cast", () -> cast.log.contains("started bob"));
        addon.start("alice");
        addon.switchParticipant("bob");
        assertEquals(1, castRequests().size());
        assertEquals(Arrays.asList("error 40312", "started bob", "error 40312", "error 40312"), cast.log);
    }

    @Test
    public void refusedCastReachesTheListener() {
        // "nobody" is not a participant. The request is sent, and the refusal reaches the listener
        // as error 40312.
        addon.start("nobody");
        Harness.runUntil("the answer", () -> !cast.log.isEmpty());
        assertEquals(Collections.singletonList("error 40312"), cast.log);
    }

    @Test
    public void p2pConversationHasNoCast() {
        // A plain Conversation, not a server-based one. Asking for its addon reports 40104 to the
        // listener and then throws ClassCastException.
        Conversation p2p = new Conversation("c2", Harness.localStream(), TelteriaSync.getReference("video"), "alice", null);
        assertThrows(ClassCastException.class, () -> client.getMeetingCastAddon(p2p, cast));
        assertEquals(Collections.singletonList("error 40104"), cast.log);
    }
}
