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

/** Runs in a JVM of its own (surefire does not reuse forks), where init has never succeeded. */
@RunWith(RobolectricTestRunner.class)
public class ClientInitTest {

    @Test
    public void initWithoutReferenceOrUserLeavesClientUninitialised() {
        List<VideoException> errors = new ArrayList<>();
        ConversationClient.init(null, errors::add);
        TelteriaAuth.getInstance().signOut();
        ConversationClient.init(TelteriaSync.getReference(""), errors::add);
        Harness.idle();
        assertEquals(2, errors.size());
        assertEquals(40001, errors.get(0).getCode());
        assertEquals(40101, errors.get(1).getCode());
        assertThrows(IllegalStateException.class, ConversationClient::create);
    }
}
