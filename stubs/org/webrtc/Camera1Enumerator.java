// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

/**
 * Stand-in camera list: a front and a back camera, unless the system property
 * "org.webrtc.cameras" names how many there are (0 for none); the first ones face front, as many
 * as "org.webrtc.cameras.front" names (1 unless set), the others back.
 */
public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Integer.getInteger("org.webrtc.cameras", 2)];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i + ", Facing " + (i < Integer.getInteger("org.webrtc.cameras.front", 1) ? "front" : "back");
        }
        return names;
    }

    /**
     * Judged by the name's ending, not by camera info as in WebRTC.
     */
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(this, deviceName, eventsHandler);
    }
}
