/*
 * Tests the invite flow between two users through the sync tree under video/invitations and
 * video/conversations. aliceInvitesBob has alice's real client invite bob and returns the record,
 * with bob played through Harness. bobListens gives bob a signed-in client with a listener, and
 * invitesBob writes invites from other users through OutgoingInvite without signing them in. The
 * inviter's answers gather in callbacks and inviterEvents and are checked after the looper has
 * run.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.telteria.client.DataSnapshot;
import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.InviteOptions;
import com.telteria.video.bean.VideoException;
import com.telteria.video.listener.InviteStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private VideoTokenService tokens;
    /**
     * Each element is a {conversation, error} pair from one invite callback.
     */
    private final List<Object[]> callbacks = new ArrayList<>();
    private final List<String> inviterEvents = new ArrayList<>();
    /**
     * Set by bobListens; only the cancellation test uses it directly.
     */
    private ConversationClient bobsClient;

    @Before
    public void setUp() throws Exception {
        tokens = Harness.startServices("inviteapp");
    }

    @After
    public void tearDown() {
        tokens.stop();
        TelteriaVideo.getInstance().dispose();
    }

    /** Signs alice in and has her client invite bob; returns bob's invite record. */
    private DataSnapshot aliceInvitesBob(ConversationMode mode) {
        // The invite listener is set first because inviting needs one.
        ConversationClient alice = Harness.signInAndInit("alice");
        alice.setInviteListener(new Harness.ClientEvents());
        alice.inviteToConversation(new InviteOptions(mode, Collections.singleton("bob"), Harness.localStream()),
                (conversation, e) -> {
                    callbacks.add(new Object[]{conversation, e});
                    // The conversation is null when the invite ends without one, as on rejection.
                    if (conversation != null) {
                        conversation.setConversationListener(new Harness.Events());
                    }
                });
        // Returns once bob's record exists under his invitation path.
        return Harness.waitForInvite("bob");
    }

    /** Signs bob in with his client listening. */
    private void bobListens(Harness.ClientEvents bobEvents) {
        bobsClient = Harness.signInAndInit("bob");
        bobsClient.setInviteListener(bobEvents);
    }

    /** The inviter's side invites bob to conversation cid, as the inviter's client would. */
    private OutgoingInvite invitesBob(String inviter, String cid) {
        // Builds an outgoing invite as the inviter's client would. The listener logs each answer
        // with bob's name, for example "rejected bob".
        return new OutgoingInvite(new OutgoingInvite.OutgoingParam.Builder()
                .videoReference(TelteriaSync.getReference("video")).userId(inviter).participantId("bob")
                .conversationId(cid).mode("p2p").inviteStateListener(new InviteStateListener() {
                    @Override
                    public void onAccepting(String name) {
                        inviterEvents.add("accepting " + name);
                    }

                    @Override
                    public void onAccepted(String name) {
                        inviterEvents.add("accepted " + name);
                    }

                    @Override
                    public void onRejected(String name) {
                        inviterEvents.add("rejected " + name);
                    }
                }).build());
    }

    /**
     * Collects the status field of each snapshot, in order.
     */
    private static List<Object> statuses(List<DataSnapshot> snapshots) {
        List<Object> statuses = new ArrayList<>();
        for (DataSnapshot snapshot : snapshots) {
            statuses.add(snapshot.child("status").getValue());
        }
        return statuses;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void invitedUserAcceptsAndBothJoinTheConversation() {
        DataSnapshot invite = aliceInvitesBob(ConversationMode.P2P);
        // Before any answer the record holds alice's uid, the mode and the status pending.
        Map<String, Object> record = (Map<String, Object>) invite.getValue();
        String cid = (String) record.get("cid");
        assertEquals(Arrays.asList("alice", "p2p", "pending"),
                Arrays.asList(record.get("uid"), record.get("mode"), record.get("status")));
        // Attached before accept so the status changes are captured: accepting, then accepted.
        Harness.Children invites = Harness.Children.of("video/invitations/bob");

        Conversation bob = Harness.accept("bob", invite, Harness.localStream());
        bob.setConversationListener(new Harness.Events());
        // Alice's callback arrives only after bob's acceptance reaches her.
        Harness.runUntil("alice's conversation", () -> callbacks.size() == 1);
        assertEquals(Arrays.asList("accepting", "accepted"), statuses(invites.changed));
        Conversation alice = (Conversation) callbacks.get(0)[0];
        assertNull(callbacks.get(0)[1]);
        // P2P mode gives plain Conversation objects, not a subclass.
        assertSame(Conversation.class, alice.getClass());
        assertSame(Conversation.class, bob.getClass());
        assertEquals(cid, alice.getId());
        assertEquals(cid, bob.getId());
        // Both users are registered under the conversation's users node.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")),
                Harness.Children.of("video/conversations/" + cid + "/users").keys());
    }

    @Test
    public void serverBasedInviteGivesServerBasedConversations() {
        DataSnapshot invite = aliceInvitesBob(ConversationMode.SERVER_BASED);
        // The mode is stored as the string "server_based".
        assertEquals("server_based", invite.child("mode").getValue());
        Conversation bob = Harness.accept("bob", invite, Harness.localStream());
        bob.setConversationListener(new Harness.Events());
        Harness.runUntil("alice's conversation", () -> callbacks.size() == 1);
        // Server-based invites give ConversationImplAdvanced on both sides.
        assertSame(ConversationImplAdvanced.class, callbacks.get(0)[0].getClass());
        assertSame(ConversationImplAdvanced.class, bob.getClass());
    }

    @Test
    public void inviteNeedsAListenerAndOneParticipant() {
        ConversationClient alice = Harness.signInAndInit("alice");
        LocalStream stream = Harness.localStream();
        // Without an invite listener the call throws. Setting the listener logs "start", and two
        // invitees then throw IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> alice.inviteToConversation(
                new InviteOptions(ConversationMode.P2P, Collections.singleton("bob"), stream), (c, e) -> { }));
        Harness.ClientEvents events = new Harness.ClientEvents();
        alice.setInviteListener(events);
        assertEquals(Collections.singletonList("start"), events.log);
        assertThrows(IllegalArgumentException.class, () -> alice.inviteToConversation(
                new InviteOptions(ConversationMode.P2P, new HashSet<>(Arrays.asList("bob", "carol")), stream),
                (c, e) -> { }));
    }

    @Test
    public void rejectionReachesTheInviter() {
        DataSnapshot invite = aliceInvitesBob(ConversationMode.P2P);
        // Rejecting writes the status rejected to the record. Alice's callback then gets a null
        // conversation and code 40202.
        Harness.incomingInvite("bob", invite).reject();
        Harness.runUntil("alice's answer", () -> callbacks.size() == 1);
        // Attached after the rejection, yet it still gets the existing record as added.
        Harness.Children invites = Harness.Children.of("video/invitations/bob");
        Harness.idle();
        assertEquals("rejected", invites.added.get(0).child("status").getValue());
        assertNull(callbacks.get(0)[0]);
        assertEquals(40202, ((VideoException) callbacks.get(0)[1]).getCode());
    }

    @Test
    public void inviteeSeesInviterAndConversationAndAnAnsweredInviteIsNoCancellation() {
        Harness.ClientEvents bob = new Harness.ClientEvents();
        bobListens(bob);
        // The invite is written in alice's name without her client.
        invitesBob("alice", "cid1");
        Harness.runUntil("bob's invite", () -> bob.invites.size() == 1);
        IncomingInvite invite = bob.invites.get(0);
        assertEquals("alice", invite.getFromPariticpantId());
        assertEquals("cid1", invite.getConversationId());

        // The rejection answers alice, so the inviter listener logs "rejected bob".
        invite.reject();
        Harness.runUntil("alice's answer", () -> inviterEvents.size() == 1);
        assertEquals(Collections.singletonList("rejected bob"), inviterEvents);
        // Carol invites and cancels at once. Bob gets an invite, then a cancellation, so entry 2
        // is the canceled one after alice's and carol's invites.
        invitesBob("carol", "cid2").cancel();
        Harness.runUntil("carol's cancellation", () -> bob.log.contains("canceled"));
        assertEquals("cid2", bob.invites.get(2).getConversationId());
        // Removing every record afterwards adds no further cancellation, including for alice's
        // invite, which was already answered.
        TelteriaSync.getReference("video/invitations/bob").removeValue();
        Harness.idle();
        assertEquals(Arrays.asList("start", "invite", "invite", "canceled"), bob.log);
    }

    @Test
    public void cancelBeforeAnAnswerReachesTheInvitee() {
        Harness.ClientEvents bob = new Harness.ClientEvents();
        bobListens(bob);
        // Bob first has an outgoing invite of his own, and the invites he receives must not change
        // his conversation id.
        bobsClient.inviteToConversation(new InviteOptions(ConversationMode.P2P, Collections.singleton("dave"),
                Harness.localStream()), (c, e) -> { });
        String bobsConversation = bobsClient.getConversationId();
        OutgoingInvite invite = invitesBob("alice", "cid1");
        invitesBob("carol", "cid2");
        Harness.runUntil("bob's invites", () -> bob.invites.size() == 2);
        assertEquals(bobsConversation, bobsClient.getConversationId());
        invite.cancel();
        Harness.runUntil("the cancellation", () -> bob.log.contains("canceled"));
        // Canceling reports the same IncomingInvite object that the first invite notification
        // delivered.
        assertSame(bob.invites.get(0), bob.invites.get(2));
        // After the cancellation exactly one record remains under bob's invitation path.
        assertEquals(1, Harness.Children.of("video/invitations/bob").keys().size());
    }
}
