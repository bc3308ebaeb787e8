/*
 * These tests cover a two-party peer-to-peer conversation. setUp starts the services, joins alice
 * and bob in P2P mode and waits until both logs show "connected". Each test then reads either the
 * signaling messages for one direction or the conversations' publish and subscribe connection
 * fields. messages idles first, then filters that direction's message children by type. tearDown
 * stops the token service and disposes the video singleton.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteria.client.DataSnapshot;
import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.ConnectStatus;
import com.telteria.video.bean.ConversationMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class P2PConversationTest {

    private VideoTokenService tokens;
    /**
     * Records callbacks as strings such as "participant bob", "connected" or "left alice", and
     * keeps each received RemoteStream in streams.
     */
    private Harness.Events aliceEvents;
    private Harness.Events bobEvents;
    private Conversation alice;
    private Conversation bob;

    @Before
    public void setUp() throws Exception {
        tokens = Harness.startServices("p2papp");
        Map<String, Harness.Events> events = new HashMap<>();
        Map<String, Conversation> conversations = new HashMap<>();
        Harness.aliceAndBob(ConversationMode.P2P, events, conversations);
        aliceEvents = events.get("alice");
        bobEvents = events.get("bob");
        alice = conversations.get("alice");
        bob = conversations.get("bob");
        Harness.runUntil("both connected", () -> aliceEvents.log.contains("connected") && bobEvents.log.contains("connected"));
    }

    @After
    public void tearDown() {
        tokens.stop();
        TelteriaVideo.getInstance().dispose();
    }

    private List<DataSnapshot> messages(String from, String to, String type) {
        // Each direction has its own node, keyed "from>>>to", under alice's conversation id, which
        // both sides share.
        Harness.Children children = Harness.Children.of("video/conversations/" + alice.getId() + "/messages/" + from + ">>>" + to);
        Harness.idle();
        List<DataSnapshot> messages = new ArrayList<>();
        for (DataSnapshot message : children.added) {
            if (type.equals(message.child("type").getValue())) {
                messages.add(message);
            }
        }
        return messages;
    }

    @Test
    public void bothSidesReceiveTheOthersStream() {
        // Each log must hold exactly these two entries in this order: the other participant, then
        // connected.
        assertEquals(Arrays.asList("participant bob", "connected"), aliceEvents.log);
        assertEquals(Arrays.asList("participant alice", "connected"), bobEvents.log);
        assertEquals(ConnectStatus.CONNECTED, alice.getStatus());
        assertEquals(ConnectStatus.CONNECTED, bob.getStatus());
        for (RemoteStream stream : Arrays.asList(aliceEvents.streams.get(0), bobEvents.streams.get(0))) {
            assertEquals(1, stream.getMediaStream().audioTracks.size());
            assertEquals(1, stream.getMediaStream().videoTracks.size());
        }
        assertEquals("bob", alice.getParticipant().getParticipantId());
        assertEquals("alice", alice.getLocalParticipant().getParticipantId());
        // In each direction there is exactly one offer, and one answer going back the other way,
        // so each side runs its own offer/answer exchange.
        for (String[] pair : new String[][]{{"alice", "bob"}, {"bob", "alice"}}) {
            assertEquals(1, messages(pair[0], pair[1], "offer").size());
            assertEquals(1, messages(pair[1], pair[0], "answer").size());
        }
    }

    @Test
    public void offerAndAnswerCarryParsableSdpWithH264First() throws Exception {
        for (DataSnapshot message : Arrays.asList(messages("alice", "bob", "offer").get(0),
                messages("bob", "alice", "answer").get(0))) {
            // The sdp field is a JSON string holding type and sdp, and its type must match the
            // message type.
            JSONObject sdp = new JSONObject((String) message.child("sdp").getValue());
            assertEquals(message.child("type").getValue(), sdp.getString("type"));
            Matcher h264 = Pattern.compile("a=rtpmap:(\\d+) H264/").matcher(sdp.getString("sdp"));
            Matcher videoLine = Pattern.compile("m=video \\S+ \\S+ (\\d+)").matcher(sdp.getString("sdp"));
            assertTrue(h264.find() && videoLine.find());
            // The first H264 payload number must be the first one listed on the m=video line. For
            // example, "m=video 9 UDP/TLS/RTP/SAVPF 102 96" with "a=rtpmap:102 H264/90000" passes,
            // which makes H264 the preferred codec.
            assertEquals(h264.group(1), videoLine.group(1));
        }
    }

    @Test
    public void candidatesReachTheConnectionOfTheirSid() {
        for (Conversation side : Arrays.asList(alice, bob)) {
            String me = side.getLocalParticipant().getParticipantId();
            String other = side.getParticipant().getParticipantId();
            List<DataSnapshot> received = messages(other, me, "candi");
            // Two candidates arrive per side, one for each connection, routed by sid.
            assertEquals(2, received.size());
            for (DataSnapshot candidate : received) {
                // A candidate carrying this side's publishSid belongs to its publish connection
                // and is marked "listener". Any other sid goes to the subscribe connection and is
                // marked "publisher".
                boolean forPublish = side.publishSid.equals(candidate.child("sid").getValue());
                assertEquals(forPublish ? "listener" : "publisher", candidate.child("ptype").getValue());
                PeerConnection connection = forPublish ? side.publishConnection : side.subscribeConnection;
                assertEquals(1, connection.getRemoteCandidates().size());
                IceCandidate added = connection.getRemoteCandidates().get(0);
                // The connection holds exactly one remote candidate, and its sdp is contained in
                // the signaled candidate string.
                assertTrue(((String) candidate.child("candi").getValue()).contains(added.sdp));
            }
        }
    }

    @Test
    public void disconnectEndsTheParticipantOnTheOtherSide() {
        // References are kept so their state can be checked after disconnect clears the
        // conversation.
        PeerConnection publish = alice.publishConnection;
        PeerConnection subscribe = alice.subscribeConnection;
        MediaStream remote = aliceEvents.streams.get(0).getMediaStream();
        MediaStreamTrack remoteVideo = remote.videoTracks.get(0);
        alice.disconnect();
        Harness.runUntil("bob told", () -> bobEvents.log.contains("left alice"));
        // After alice leaves, only bob remains in the conversation's users node.
        assertEquals(Collections.singleton("bob"),
                Harness.Children.of("video/conversations/" + alice.getId() + "/users").keys());
        assertEquals(PeerConnection.IceConnectionState.CLOSED, publish.iceConnectionState());
        assertEquals(PeerConnection.IceConnectionState.CLOSED, subscribe.iceConnectionState());
        assertEquals(MediaStreamTrack.State.ENDED, remoteVideo.state());
        assertNull(aliceEvents.streams.get(0).getMediaStream());
        assertTrue(aliceEvents.log.contains("disconnected"));

        // A user added after disconnect must get no offer from alice, which shows she no longer
        // acts on users changes.
        TelteriaSync.getReference("video/conversations/" + alice.getId() + "/users/carol").setValue(true);
        Harness.idle();
        assertTrue(messages("alice", "carol", "offer").isEmpty());
    }

    @Test
    public void inviteAsksAnotherUserIntoThisConversation() {
        alice.invite(Collections.singleton("carol"));
        DataSnapshot invite = Harness.waitForInvite("carol");
        // The invite records the inviter, conversation id, mode "p2p" and status "pending".
        assertEquals(Arrays.asList("alice", alice.getId(), "p2p", "pending"), Arrays.asList(invite.child("uid").getValue(),
                invite.child("cid").getValue(), invite.child("mode").getValue(), invite.child("status").getValue()));
    }
}
