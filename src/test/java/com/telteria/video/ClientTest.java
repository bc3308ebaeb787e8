/*
 * Tests the conversation client against a local token service started fresh for each test. setUp
 * initialises the SDK and sync app under "clientapp" and points the client at the service.
 * tearDown stops the service and disposes the video instance so the next test gets a new one. The
 * tests cover the config lookup that init makes, the failure code when the service is unreachable,
 * and what leave stops.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.telteria.client.TelteriaSync;
import com.telteria.server.VideoTokenService;
import com.telteria.video.bean.VideoException;
import com.telteria.wilddogauth.TelteriaAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    private VideoTokenService tokens;

    @Before
    public void setUp() throws Exception {
        tokens = Harness.startServices("clientapp");
    }

    @After
    public void tearDown() {
        tokens.stop();
        TelteriaVideo.getInstance().dispose();
    }

    @Test
    public void signedInClientGetsIceServersAndCastUrls() {
        // The configuration is static and keeps entries from earlier inits, so only the entries
        // added after this size are checked.
        int before = ConversationClient.getConfig().getIceServers().size();
        ConversationClient client = Harness.signInAndInit("alice");
        // Exactly one lookup is expected, and its query must carry the app id and the signed-in
        // user's current token as the credential.
        String token = TelteriaAuth.getInstance().getCurrentUser().getToken(false).getResult().getToken();
        assertEquals(Collections.singletonList("appId=clientapp&credential=" + token), tokens.getQueries());

        List<PeerConnection.IceServer> servers = ConversationClient.getConfig().getIceServers();
        servers = servers.subList(before, servers.size());
        assertEquals(2, servers.size());
        // The first new entry is a STUN server with empty username and password. The TURN entry
        // checked next must have non-empty credentials.
        assertEquals(Arrays.asList("stun:127.0.0.1:3478", "", ""),
                Arrays.asList(servers.get(0).uri, servers.get(0).username, servers.get(0).password));
        assertEquals("turn:127.0.0.1:3478?transport=udp", servers.get(1).uri);
        assertFalse(servers.get(1).username.isEmpty() || servers.get(1).password.isEmpty());

        assertEquals("alice", client.getUid());
        // A server_based conversation is built directly, and the cast lookup is polled until it
        // returns an addon.
        Conversation serverBased = new ConversationImplAdvanced("c1", Harness.localStream(),
                TelteriaSync.getReference(""), "alice", "server_based", null);
        Harness.runUntil("the cast URLs", () -> client.getMeetingCastAddon(serverBased, new Harness.CastEvents()) != null);
    }

    @Test
    public void initReportsALookupThatFails() throws Exception {
        // Starting and then stopping the service leaves an address that nothing answers on, so
        // init reports code 40310.
        VideoTokenService down = VideoTokenService.start();
        System.setProperty("telteria.video.api", down.getBaseUrl());
        down.stop();
        TelteriaAuth.getInstance().signIn("alice");
        List<VideoException> results = new ArrayList<>();
        ConversationClient.init(TelteriaSync.getReference(""), results::add);
        Harness.runUntil("init", () -> !results.isEmpty());
        assertEquals(40310, results.get(0).getCode());
    }

    @Test
    public void leaveStopsListeningForInvitesAndDisposesVideo() {
        ConversationClient client = Harness.signInAndInit("bob");
        // The instance is kept only to compare its identity after leave.
        TelteriaVideo unused = TelteriaVideo.getInstance();
        // Even with no invite listener set, leave disposes the video instance, so getInstance then
        // returns a new object.
        client.leave();
        assertNotSame(unused, TelteriaVideo.getInstance());
        Harness.ClientEvents events = new Harness.ClientEvents();
        // Setting the listener starts listening, which logs "start", and the leave below logs
        // "stop".
        client.setInviteListener(events);
        TelteriaVideo video = TelteriaVideo.getInstance();
        client.leave();
        assertEquals(Arrays.asList("start", "stop"), events.log);
        assertNotSame(video, TelteriaVideo.getInstance());

        // An invite written after leave must not reach the listener, so the log stays the same.
        TelteriaSync.getReference("video/invitations/bob").push().setValue(Collections.singletonMap("uid", "alice"));
        Harness.idle();
        assertEquals(Arrays.asList("start", "stop"), events.log);
    }
}
