/*
 * These tests cover local capture. Each test builds a LocalStream from builder options through
 * create, which first initializes the video singleton. The test then checks the resulting
 * MediaStream, and reads the singleton's private capturer and source fields by reflection. The
 * system properties "org.webrtc.cameras" and "org.webrtc.cameras.front" decide which cameras
 * capture finds. tearDown clears both properties and disposes the singleton, so the next test
 * starts with the default cameras and a fresh instance. Errors passed to createLocalStream's
 * callback collect in errors, so a test can expect none or one with a given code.
 */
package com.telteria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteria.video.bean.LocalStreamOptions;
import com.telteria.video.bean.VideoException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    /**
     * Receives every VideoException from createLocalStream's callback. JUnit 4 builds a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<VideoException> errors = new ArrayList<>();

    @After
    public void tearDown() {
        // System properties belong to the whole JVM, so a camera count set by one test would
        // otherwise carry into the next.
        System.clearProperty("org.webrtc.cameras");
        System.clearProperty("org.webrtc.cameras.front");
        // Dispose also swaps in a new singleton and peer factory, as the first test asserts, so
        // later tests never see this test's capturer.
        TelteriaVideo.getInstance().dispose();
    }

    /**
     * The field is always looked up on TelteriaVideo, so owner must be a TelteriaVideo or get
     * throws IllegalArgumentException. A renamed field fails with NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = TelteriaVideo.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private LocalStream create(LocalStreamOptions options) {
        // Runs before every stream, because a dispose earlier in the same test leaves a new,
        // uninitialized instance.
        TelteriaVideo.initializeTelteriaVideo(RuntimeEnvironment.getApplication(), "app");
        // The stream is returned even when creation fails. In that case the error reaches errors
        // and getMediaStream is null, as the no-camera test shows.
        return TelteriaVideo.getInstance().createLocalStream(options, errors::add);
    }

    @Test
    public void localStreamCapturesFrontCameraShowsMutesAndDisposes() throws Exception {
        // These values are compared with the capturer below, which shows the options reach capture
        // unchanged: 1280 by 720 at 24 fps.
        LocalStream stream = create(new LocalStreamOptions.Builder().width(1280).height(720).frameRate(24).build());
        MediaStream media = stream.getMediaStream();
        assertEquals(1, media.videoTracks.size());
        assertEquals(1, media.audioTracks.size());
        assertTrue(media.videoTracks.get(0).enabled() && media.audioTracks.get(0).enabled());
        TelteriaVideo video = TelteriaVideo.getInstance();
        Camera1Capturer capturer = (Camera1Capturer) field(video, "capturer");
        assertTrue(capturer.isCapturing());
        // With no camera properties set, capture picks the camera whose name ends in "front".
        assertTrue(capturer.getCameraName().endsWith("front"));
        assertEquals(1280, capturer.getWidth());
        assertEquals(720, capturer.getHeight());
        assertEquals(24, capturer.getFramerate());

        TelteriaVideoView view = new TelteriaVideoView(RuntimeEnvironment.getApplication());
        // Attaching makes the view the only renderer of the first video track, and detach removes
        // it again.
        stream.attach(view);
        assertEquals(Collections.singletonList(view), media.videoTracks.get(0).getRendererCallbacks());
        // Disabling video turns the track off but keeps it in the stream.
        stream.enableVideo(false);
        assertFalse(media.videoTracks.get(0).enabled());
        stream.detach();
        assertTrue(media.videoTracks.get(0).getRendererCallbacks().isEmpty());

        // These sources and the factory are taken before dispose, because dispose replaces the
        // factory. The old references are kept for the state and identity checks after it.
        MediaSource videoSource = (MediaSource) field(video, "videoSource");
        MediaSource audioSource = (MediaSource) field(video, "audioSource");
        PeerConnectionFactory factory = PeerFactoryProvider.getFactory();
        video.dispose();
        assertFalse(capturer.isCapturing());
        assertTrue(capturer.isDisposed());
        assertEquals(MediaSource.State.ENDED, videoSource.state());
        assertEquals(MediaSource.State.ENDED, audioSource.state());
        assertNotSame(factory, PeerFactoryProvider.getFactory());
        assertNotSame(video, TelteriaVideo.getInstance());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void optionsLeaveOutDisabledTracks() {
        LocalStream audioOnlyStream = create(new LocalStreamOptions.Builder().videoEnable(false).build());
        MediaStream audioOnly = audioOnlyStream.getMediaStream();
        assertTrue(audioOnly.videoTracks.isEmpty());
        assertEquals(1, audioOnly.audioTracks.size());
        // Attach and detach on a stream without video tracks must return without throwing.
        audioOnlyStream.attach(new TelteriaVideoView(RuntimeEnvironment.getApplication()));
        audioOnlyStream.detach();
        // A second create without a dispose in between; the options drop the audio track this
        // time.
        MediaStream videoOnly = create(new LocalStreamOptions.Builder().audioEnable(false).build()).getMediaStream();
        assertEquals(1, videoOnly.videoTracks.size());
        assertTrue(videoOnly.audioTracks.isEmpty());
    }

    @Test
    public void withoutCameraTheStreamComesWithDeviceError() {
        // With zero cameras, creation reports exactly one error, code 40002, and the stream
        // carries no MediaStream.
        System.setProperty("org.webrtc.cameras", "0");
        LocalStream stream = create(new LocalStreamOptions.Builder().build());
        assertEquals(1, errors.size());
        assertEquals(40002, errors.get(0).getCode());
        assertNull(stream.getMediaStream());
    }

    @Test
    public void withoutFrontCameraTheFirstCameraCaptures() throws Exception {
        // With no front camera, capture falls back to camera 0, which faces back.
        System.setProperty("org.webrtc.cameras.front", "0");
        LocalStream stream = create(new LocalStreamOptions.Builder().build());
        assertTrue(errors.isEmpty());
        assertEquals(1, stream.getMediaStream().videoTracks.size());
        Camera1Capturer capturer = (Camera1Capturer) field(TelteriaVideo.getInstance(), "capturer");
        assertEquals("Camera 0, Facing back", capturer.getCameraName());
        assertTrue(capturer.isCapturing());
    }

    @Test
    public void flipSwitchesToTheOtherCameraOnlyWhenThereAreTwo() throws Exception {
        create(new LocalStreamOptions.Builder().build());
        Camera1Capturer capturer = (Camera1Capturer) field(TelteriaVideo.getInstance(), "capturer");
        // With two cameras, flipping moves the same capturer from the front camera to the back
        // one.
        TelteriaVideo.getInstance().flipCamera();
        assertTrue(capturer.getCameraName().endsWith("back"));
        TelteriaVideo.getInstance().dispose();

        // With a single camera, the flip below leaves the capturer on that camera, whose name
        // still ends in "front".
        System.setProperty("org.webrtc.cameras", "1");
        create(new LocalStreamOptions.Builder().build());
        Camera1Capturer single = (Camera1Capturer) field(TelteriaVideo.getInstance(), "capturer");
        TelteriaVideo.getInstance().flipCamera();
        assertTrue(single.getCameraName().endsWith("front"));
    }

    @Test
    public void streamControlsActOnFirstTrackAndCloseEndsAll() {
        MediaStream media = create(new LocalStreamOptions.Builder().build()).getMediaStream();
        // A RemoteStream wraps the local media so its enable and close controls can be tested on
        // real tracks.
        RemoteStream stream = new RemoteStream();
        stream.setStream(media);
        AudioTrack audio = media.audioTracks.get(0);
        VideoTrack video = media.videoTracks.get(0);
        // Second tracks with null sources are added so the test can show that close ends them too.
        // Only the first tracks are checked for their enabled state.
        AudioTrack secondAudio = PeerFactoryProvider.getFactory().createAudioTrack("a2", null);
        VideoTrack secondVideo = PeerFactoryProvider.getFactory().createVideoTrack("v2", null);
        media.addTrack(secondAudio);
        media.addTrack(secondVideo);
        stream.enableAudio(false);
        assertFalse(audio.enabled());
        stream.enableAudio(true);
        assertTrue(audio.enabled());
        stream.enableVideo(false);
        stream.enableVideo(true);
        assertTrue(video.enabled());
        // Close ends every track, including the added ones, empties both track lists and drops the
        // stream reference.
        stream.close();
        assertTrue(media.audioTracks.isEmpty() && media.videoTracks.isEmpty());
        assertEquals(MediaStreamTrack.State.ENDED, audio.state());
        assertEquals(MediaStreamTrack.State.ENDED, video.state());
        assertEquals(MediaStreamTrack.State.ENDED, secondAudio.state());
        assertEquals(MediaStreamTrack.State.ENDED, secondVideo.state());
        assertNull(stream.getMediaStream());
    }
}
