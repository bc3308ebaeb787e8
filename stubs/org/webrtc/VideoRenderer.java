// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

/** Stand-in renderer: holds the callbacks a track would draw its frames into. */
public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Nothing native to free in the stand-in. */
    public void dispose() {
    }
}
