/*
 * Checks that getMeetingCastAddon returns null and reports error 40310 when the client has no cast
 * URLs. The test points "telteria.video.api" at a loopback port where it starts no service. It
 * then signs in alice, waits for ConversationClient.init's callback, builds a server-based
 * conversation by hand and asks for its addon.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telteria.client.TelteriaSync;
import com.telteria.wilddogauth.TelteriaAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs in a JVM of its own (surefire does not reuse forks), where no cast URLs were fetched. */
@RunWith(RobolectricTestRunner.class)
public class MeetingCastWithoutUrlsTest {

    @Test
    public void withoutCastUrlsThereIsNoAddon() {
        TelteriaVideo.initializeTelteriaVideo(RuntimeEnvironment.getApplication(), "app");
        System.setProperty("telteria.video.api", "http://127.0.0.1:9");
        TelteriaAuth.getInstance().signIn("alice");
        List<Object> results = new ArrayList<>();
        ConversationClient.init(TelteriaSync.getReference(""), results::add);
        // Any first result ends the wait, whether init succeeded or failed.
        Harness.runUntil("init", () -> !results.isEmpty());
        Conversation conversation = new ConversationImplAdvanced("c1", Harness.localStream(),
                TelteriaSync.getReference(""), "alice", "server_based", null);
        Harness.CastEvents cast = new Harness.CastEvents();
        assertNull(TelteriaVideo.getInstance().getClient().getMeetingCastAddon(conversation, cast));
        assertEquals(Collections.singletonList("error 40310"), cast.log);
        // Disposed here because this class has no tearDown.
        TelteriaVideo.getInstance().dispose();
    }
}
