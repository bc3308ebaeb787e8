/*
 * Owns the camera capturer and the local audio and video sources used to build a local media
 * stream. The constructor starts a camera lookup on a single-thread executor, which picks a
 * capturer and decides whether flipping is possible. createLocalStream waits for that lookup, gets
 * a factory from PeerFactoryProvider, starts capture and adds tracks according to the options. Any
 * failure, including finding no camera, reaches the listener as a device-unavailable error.
 * dispose releases the sources, the capturer and the factory, then clears the singleton so the
 * next getInstance builds a fresh object.
 */
package com.telteria.video;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telteria.video.bean.LocalStreamOptions;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Process-wide singleton owning the camera capturer and the local media sources;
 * initializeTelteriaVideo must run before getInstance().
 */
public class TelteriaVideo {
    private static final String TAG = "TelteriaVideo";

    /**
     * Static and set only by initializeTelteriaVideo; it survives dispose, so a new instance can
     * be built afterwards without initializing again.
     */
    private static Context appContext;
    /**
     * Assigned in the constructor; the static speakerphone helpers depend on it.
     */
    private static AudioManager audioManager;
    private PeerConnectionFactory factory = null;
    private VideoSource videoSource = null;
    private AudioSource audioSource = null;
    /**
     * Voice-call volume recorded by enableSpeakerphone and put back by disableSpeakerphone.
     */
    private static int savedVolume = 0;
    /**
     * Records only what toggleSpeakerphone last requested, not the state read back from
     * AudioManager.
     */
    private boolean speakerphoneOn = false;
    private final List<String> deviceNameList = new ArrayList<>();
    private final ScheduledExecutorService executor;
    /**
     * Calling get() on this Future waits for the lookup and rethrows its failure wrapped in an
     * ExecutionException. It also makes the lookup thread's writes to capturer and canFlipCamera
     * visible to the caller.
     */
    private final Future<?> cameraLookup;
    private MediaStream mediaStream;
    private CameraVideoCapturer capturer = null;
    private LocalStream localStream;
    private static TelteriaVideo instance;
    private static boolean initialized = false;

    private LocalStreamOptions streamOptions = new LocalStreamOptions.Builder().build();
    /**
     * Set to false only when exactly one camera is found; it stays true in every other case.
     */
    private boolean canFlipCamera = true;

    private List<String> getPendingDeviceNames() {
        return deviceNameList;
    }

    public static TelteriaVideo getInstance() {
        if (instance == null) {
            instance = new TelteriaVideo();
        }
        return instance;
    }

    /**
     * Camera lookup runs asynchronously on the executor; createLocalStream waits for it.
     */
    private TelteriaVideo() {

        if (appContext == null) {
            throw new RuntimeException("You must set Android context before TelteriaVideo is used.");
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        // Runs off the calling thread; the constructor returns before capturer is set.
        cameraLookup = executor.submit(new Runnable() {
            @Override
            public void run() {
                Camera1Enumerator cameraEnumerator = new Camera1Enumerator(true);
                String[] deviceNames = cameraEnumerator.getDeviceNames();
                Log.d(TAG, "deviceNames num:" + deviceNames.length);
                CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
                    @Override
                    public void onCameraError(String s) {
                        Log.d(TAG, "capturer onCameraError " + s);
                    }

                    @Override
                    public void onCameraDisconnected() {
                        Log.d(TAG, "capturer onCameraDisconnected");
                    }

                    @Override
                    public void onCameraFreezed(String s) {
                        Log.d(TAG, "capturer onCameraFreezed " + s);
                    }

                    @Override
                    public void onCameraOpening(String s) {
                        Log.d(TAG, "capturer onCameraOpening " + s);
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        Log.d(TAG, "capturer onFirstFrameAvailable");

                    }

                    @Override
                    public void onCameraClosed() {
                        Log.d("capturer", "onCameraClosed");
                    }
                };

                // Selection example: with two devices, back then front, the loop picks the second
                // one. With two back-facing devices nothing matches, and the fallback below takes
                // the first one.
                if (deviceNames.length > 0) {
                    //find one device
                    if (deviceNames.length == 1) {
                        canFlipCamera = false;
                        //only 1 device can not support flip camera
                        String deviceName = deviceNames[0];
                        Log.d(TAG, "deviceName :" + deviceName);
                        capturer = cameraEnumerator.createCapturer(deviceName, cameraEventsHandler);
                    } else {
                        //find more than one device ,use the first front-camera, else the first device
                        for (String deviceName : deviceNames) {
                            Log.d(TAG, "deviceName in loop:" + deviceName);
                            if (cameraEnumerator.isFrontFacing(deviceName)) {
                                Log.d(TAG, "deviceName front:" + deviceName);
                                capturer = cameraEnumerator.createCapturer(deviceName, cameraEventsHandler);
                                break;
                            }
                        }
                        if (capturer == null) {
                            capturer = cameraEnumerator.createCapturer(deviceNames[0], cameraEventsHandler);
                        }
                    }
                } else {
                    // Thrown on the executor thread; createLocalStream reports it as 40002.
                    throw new RuntimeException("Can not find any camera device.");
                }
            }
        });
    }


    public void dispose() {
        // shutdown accepts no new tasks but lets a lookup that is already running finish.
        executor.shutdown();
        if (this.factory != null) {
            this.factory.stopAecDump();
        }

        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }

        if (this.capturer != null) {
            try {
                // Capture is stopped before the capturer is disposed. An InterruptedException
                // becomes a RuntimeException, which ends dispose before the video source and
                // factory are released.
                this.capturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            this.capturer.dispose();
            this.capturer = null;
        }

        Log.d("TelteriaVideo", "Closing video source.");
        if (this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }

        PeerFactoryProvider.release();
        // Clearing the singleton means the next getInstance runs a new camera lookup.
        TelteriaVideo.instance = null;

    }

    /**
     * Each call with a non-null context replaces the stored one; a null context throws
     * IllegalArgumentException.
     */
    public static void initializeTelteriaVideo(Context context, String appId) {
        if (context != null) {
            appContext = context;
            PeerFactoryProvider.setAndroidContext(context);
            initialized = true;
            return;
        }
        throw new IllegalArgumentException("Context 不能为null");

    }

    public ConversationClient getClient() {
        if (initialized) {
            // A new client is created on each call, all sharing the reference given to
            // ConversationClient.init.
            return ConversationClient.create();
        }
        throw new IllegalStateException("Client is not initialized.");
    }

    public LocalStream createLocalStream(@NonNull LocalStreamOptions options, @NonNull CompleteListener listener) {
        // A null here still falls back to default options despite the annotation; the chosen
        // options are kept in streamOptions.
        if (options == null) {
            streamOptions = new LocalStreamOptions.Builder().build();
        } else {
            streamOptions = options;
        }
        // A new LocalStream is returned even when setup fails, but then it holds no media stream.
        localStream = new LocalStream();
        try {
            // Blocks until the camera lookup ends; a lookup failure lands in the catch below.
            cameraLookup.get();
            factory = PeerFactoryProvider.getFactory();

            // A fresh EGL context is created on each call and passed for both encoding and
            // decoding acceleration.
            EglBase.Context eglBaseContext = EglBase.create().getEglBaseContext();
            factory.setVideoHwAccelerationOptions(eglBaseContext,
                    eglBaseContext);

            mediaStream = factory.createLocalMediaStream("WILDVIDEO");

            // Capture starts at the options' width, height and frame rate, and the audio source is
            // created, whatever the enable flags say; the flags decide only which tracks join the
            // stream.
            videoSource = factory.createVideoSource(capturer);
            capturer.startCapture(streamOptions.getWidth(), streamOptions.getHeight(), streamOptions.getFrameRate());

            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = factory.createAudioSource(audioConstraints);

            if (streamOptions.isVideoEnable()) {
                VideoTrack videoTrack = factory.createVideoTrack("id_local_video", videoSource);
                videoTrack.setEnabled(true);
                mediaStream.addTrack(videoTrack);
            }

            if (streamOptions.isAudioEnable()) {
                AudioTrack audioTrack = factory.createAudioTrack("id_local_audio", audioSource);
                audioTrack.setEnabled(true);
                mediaStream.addTrack(audioTrack);
            }

            localStream.setStream(mediaStream);
        } catch (Exception e) {
            // The listener is called only on failure; a successful call returns the stream without
            // a callback.
            listener.onCompleted(new VideoException(VideoExceptionCode.VIDEO_DEVICE_NOT_AVAILABLE, "Device not available .Details :" + e.getMessage()));
        }
        return localStream;
    }

    /**
     * 切换前后置摄像头（如果有的话）
     */
    public void flipCamera() {
        // The switch result handlers are empty, so a failed switch is silent here.
        if (canFlipCamera) {
            capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {

                }

                @Override
                public void onCameraSwitchError(String s) {

                }
            });
        } else {
            Log.e(TAG, "Your device only have 1 camera ,can not support flip camera.");
        }
    }

    /**
     * 切换扬声器选项
     */
    private void toggleSpeakerphone() {
        if (speakerphoneOn) {
            TelteriaVideo.disableSpeakerphone();
        } else {
            TelteriaVideo.enableSpeakerphone();
        }
        // The flag flips after the helper runs, so it holds the state this method last requested.
        speakerphoneOn = !speakerphoneOn;
    }

    private static void enableSpeakerphone() {
        try {
            // The voice-call volume is saved before any change, even when the speaker is already
            // on.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            // Example: at volume 3 of a maximum of 7, 3 is saved and the speaker turns on at 7;
            // disableSpeakerphone later restores 3.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void disableSpeakerphone() {
        try {

            // Before any instance exists audioManager is unset, and the call does nothing.
            if (audioManager != null) {
                // The volume is restored only while the speaker is on; the audio mode set by
                // enableSpeakerphone is left unchanged.
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
