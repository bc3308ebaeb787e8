/*
 * Runs a complete p2p call inside one JUnit test under Robolectric, with this process acting as
 * both phones. Setup runs in a fixed order: the SDK and a default local stream, then alice's
 * sign-in, a local token service whose address is handed over through the telteria.video.api
 * system property, and finally an asynchronous client init on the sync root. Alice invites bob,
 * and a child listener on bob's invitation path stands in for bob's client by building an
 * IncomingInvite from the record and accepting it with the same local stream. Both sides' Printer
 * listeners update shared counters, and runUntil pumps the main looper until those counters reach
 * the expected values. main lets the test be started as a program.
 */
package com.telteria.video;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.ConnectOptions;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.InviteOptions;
import com.telteria.video.bean.LocalStreamOptions;
import com.telteria.video.bean.VideoException;
import com.telteria.wilddogauth.TelteriaAuth;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The library's start: alice signs in, invites bob to a p2p conversation, and both see each
 * other's stream. Robolectric is the Android host here, and this one process plays bob's phone too,
 * with the SDK's own classes (which is why it sits in the SDK's package).
 * Run: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallExample {

    /**
     * Runs the test class through JUnitCore, prints the stack trace of each failure, and exits
     * with 1 if any check failed and 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(VideoCallExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Both Printers add one per onConnected and subtract one per onParticipantDisconnected. The
     * test waits for 2, one connection per side, and after alice disconnects it waits for 1, when
     * bob hears that she left.
     */
    private int connected;
    /**
     * Remote streams seen by either side; 2 means each side received the other's stream.
     */
    private int streams;
    private boolean bobInvited;
    /**
     * Set by the init callback whether init succeeded or failed, so waiting on it only waits for
     * the callback to arrive.
     */
    private boolean initialised;

    @Test
    public void videoCall() throws Exception {
        // Must come before any getInstance call. "demo" is also the app id given to TelteriaSync
        // below.
        TelteriaVideo.initializeTelteriaVideo(RuntimeEnvironment.getApplication(), "demo");
        print("TelteriaVideo initialised");
        // The Builder defaults give 640x480 at 30 frames per second with video and audio on. A
        // capture failure is only printed.
        LocalStream localStream = TelteriaVideo.getInstance().createLocalStream(
                new LocalStreamOptions.Builder().build(), e -> print("local stream failed: " + e.getMessage()));
        print("local stream: " + tracks(localStream));

        // Sign-in comes before init because init needs a current user; BeforeInitialisationTest
        // shows code 40101 when no one is signed in.
        TelteriaAuth.getInstance().signIn("alice");
        print("signed in as " + TelteriaAuth.getInstance().getCurrentUser().getUid());
        VideoTokenService tokenService = VideoTokenService.start();
        // Must be set before ConversationClient.init, which fetches the ICE configuration from
        // this address.
        System.setProperty("telteria.video.api", tokenService.getBaseUrl());
        print("token service at " + tokenService.getBaseUrl());

        TelteriaSync.initializeApp("demo");
        // An empty path gives the root reference, which serves both init and bob's invitation
        // listener.
        SyncReference root = TelteriaSync.getReference("");
        // Init reports through the callback, and a null argument means success.
        ConversationClient.init(root, e -> {
            print("init: " + (e == null ? "success" : e.getMessage()));
            initialised = true;
        });
        // The init callback is delivered by running the main looper, so runUntil has to pump it.
        runUntil(() -> initialised);
        // The client is read only after init has called back.
        ConversationClient client = TelteriaVideo.getInstance().getClient();
        // The ICE server count comes from the static configuration that init fills.
        print("client for " + client.getUid() + ", ICE servers: " + ConversationClient.getConfig().getIceServers().size());
        // The listener is set before inviting because inviteToConversation throws
        // IllegalStateException without one. Its empty methods cover invites to alice, and this
        // test sends none.
        client.setInviteListener(new ConversationClient.Listener() {
            @Override
            public void onStartListeningForInvites(ConversationClient conversationClient) {
                print("listening for invites");
            }

            @Override
            public void onFailedToStartListening(ConversationClient conversationClient, VideoException exception) {
            }

            @Override
            public void onStopListeningForInvites(ConversationClient conversationClient) {
                print("stopped listening for invites");
            }

            @Override
            public void onIncomingInvite(ConversationClient conversationClient, IncomingInvite incomingInvite) {
            }

            @Override
            public void onIncomingInviteCanceled(ConversationClient conversationClient, IncomingInvite incomingInvite) {
            }
        });

        // A one-element array lets the lambda store alice's conversation while the variable stays
        // effectively final.
        final Conversation[] aliceConversation = new Conversation[1];
        // P2P mode with exactly one invitee, since more than one throws IllegalArgumentException.
        // The callback fires only once bob's acceptance reaches alice.
        client.inviteToConversation(new InviteOptions(ConversationMode.P2P, Collections.singleton("bob"), localStream),
                (conversation, e) -> {
                    print("alice: bob accepted, conversation " + conversation.getId());
                    aliceConversation[0] = conversation;
                    conversation.setConversationListener(new Printer("alice"));
                });
        // The conversation id can be read as soon as the invite call returns.
        print("alice invited bob to conversation " + client.getConversationId());

        // bob's phone: its client sees the invite record and accepts it.
        root.child("video/invitations/bob").addChildEventListener(new ChildEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Reads the uid, mode and cid fields that alice's client wrote into the invite
                // record.
                Map<String, Object> invite = (Map<String, Object>) snapshot.getValue();
                print("bob: invited by " + invite.get("uid") + " to " + invite.get("mode") + " conversation " + invite.get("cid"));
                bobInvited = true;
                // Builds the invite the way bob's client would. inviteRef points at this record so
                // accept can update its status, and uId "bob" with videoPath "video" match the
                // path being watched.
                new IncomingInvite(new IncomingInvite.IncomingParam.Builder().inviteRef(snapshot.getRef())
                        .invitorUid((String) invite.get("uid")).cId((String) invite.get("cid")).uId("bob")
                        .videoPath("video").mode((String) invite.get("mode")).build())
                        .accept(new ConnectOptions(localStream, null), (conversation, e) -> {
                            print("bob: accepted, conversation " + conversation.getId());
                            conversation.setConversationListener(new Printer("bob"));
                        });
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
        // Waits for all three at once: the invite seen, both sides connected, and both remote
        // streams received.
        runUntil(() -> bobInvited && connected == 2 && streams == 2);

        // Index 0 is set by now, because connected reaching 2 required alice's Printer, and it is
        // attached in the same callback that stores the conversation.
        aliceConversation[0].disconnect();
        print("alice disconnected");
        // bob is told that alice left.
        runUntil(() -> connected == 1);
        // Leaving stops invite listening, which triggers the "stopped listening" print, and
        // disposes the TelteriaVideo instance.
        client.leave();
        print("alice left");
        tokenService.stop();
    }

    /** Prints what one side's conversation reports. */
    private class Printer implements Conversation.Listener {
        /**
         * Prefix for the printed lines, either "alice" or "bob".
         */
        private final String who;

        Printer(String who) {
            this.who = who;
        }

        @Override
        public void onConnected(Conversation room) {
            // Printer is an inner class, so both instances update the test's shared counters.
            connected++;
            print(who + ": connected, status " + room.getStatus());
        }

        @Override
        public void onConnectFailed(Conversation room, VideoException e) {
            print(who + ": connect failed " + e.getCode());
        }

        @Override
        public void onDisconnected(Conversation room, VideoException e) {
            print(who + ": disconnected");
        }

        @Override
        public void onParticipantConnected(Conversation room, Participant participant) {
            print(who + ": onParticipantConnected " + participant.getParticipantId());
            // The stream listener is attached when the participant connects, and streams are
            // counted only through onStreamAdded.
            participant.setListener(new Participant.Listener() {
                @Override
                public void onStreamAdded(RemoteStream remoteStream) {
                    streams++;
                    print(who + ": stream of " + participant.getParticipantId() + ": " + tracks(remoteStream));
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
            // Undoes one onConnected count for this side's view, so the shared total goes from 2
            // to 1 when alice leaves.
            connected--;
            print(who + ": onParticipantDisconnected " + participant.getParticipantId());
        }

        @Override
        public void onConversationEnded(Conversation room, VideoException e) {
        }

        @Override
        public void onFailedToConnectParticipant(Conversation room, Participant participant, VideoException e) {
        }
    }

    /**
     * Counts the video and audio tracks of the stream's WebRTC MediaStream.
     */
    private static String tracks(VideoStream stream) {
        return stream.getMediaStream().videoTracks.size() + " video track(s), "
                + stream.getMediaStream().audioTracks.size() + " audio track(s)";
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** The host's part: runs the main looper until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round and gives up after at most 2000 rounds of 5 ms
        // sleep, about 10 seconds, without failing. The sleep lets background threads such as the
        // token service make progress.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
