/*
 * Checks how the SDK reports use before setup, in a JVM where nothing has been initialised.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telteria.client.TelteriaSync;
import com.telteria.video.bean.VideoException;
import com.telteria.wilddogauth.TelteriaAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Runs in a JVM of its own (surefire does not reuse forks), where nothing was initialised. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitialisationTest {

    @Test
    public void clientInitWithoutReferenceOrUserLeavesClientUninitialised() {
        List<VideoException> errors = new ArrayList<>();
        // A null reference makes init report code 40001 through the callback instead of throwing.
        // After sign-out, a valid reference gets 40101.
        ConversationClient.init(null, errors::add);
        TelteriaAuth.getInstance().signOut();
        ConversationClient.init(TelteriaSync.getReference(""), errors::add);
        // Runs any callbacks queued on the main looper before the errors are counted.
        Harness.idle();
        assertEquals(2, errors.size());
        assertEquals(40001, errors.get(0).getCode());
        assertEquals(40101, errors.get(1).getCode());
        // After two failed inits no client exists, so create throws.
        assertThrows(IllegalStateException.class, ConversationClient::create);
    }

    @Test
    public void telteriaVideoNeedsAContext() {
        // A null context is rejected and leaves no instance behind.
        assertThrows(IllegalArgumentException.class, () -> TelteriaVideo.initializeTelteriaVideo(null, "app"));
        RuntimeException e = assertThrows(RuntimeException.class, TelteriaVideo::getInstance);
        assertEquals("You must set Android context before TelteriaVideo is used.", e.getMessage());
    }
}
