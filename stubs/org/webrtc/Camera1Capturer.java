// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/** Stand-in camera: records what it was asked to capture; the getters let a check read it. */
public class Camera1Capturer implements CameraVideoCapturer {
    private final Camera1Enumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private boolean capturing;
    private boolean disposed;
    private int width;
    private int height;
    private int framerate;

    Camera1Capturer(Camera1Enumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Only records the request and posts the opening and first-frame events; unlike the real
        // capturer, no camera is opened and no frames are delivered.
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
        final String name = cameraName;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                eventsHandler.onCameraOpening(name);
                eventsHandler.onFirstFrameAvailable();
            }
        });
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturing = false;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                eventsHandler.onCameraClosed();
            }
        });
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    switchHandler.onCameraSwitchError("No camera to switch to.");
                }
            });
            return;
        }
        cameraName = names.get((names.indexOf(cameraName) + 1) % names.size());
        final boolean front = enumerator.isFrontFacing(cameraName);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                switchHandler.onCameraSwitchDone(front);
            }
        });
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    /**
     * getCameraName and the size and rate getters below exist only in this stub, so a check can
     * read what was asked for.
     */
    public String getCameraName() {
        return cameraName;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFramerate() {
        return framerate;
    }
}
