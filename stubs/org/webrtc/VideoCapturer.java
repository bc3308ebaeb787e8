// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
