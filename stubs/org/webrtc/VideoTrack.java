// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** A video track keeps the renderers attached to it. */
public class VideoTrack extends MediaStreamTrack {
    private final LinkedList<VideoRenderer> renderers = new LinkedList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /** The callbacks of the attached renderers, in the order they were added. */
    public List<VideoRenderer.Callbacks> getRendererCallbacks() {
        List<VideoRenderer.Callbacks> callbacks = new LinkedList<>();
        for (VideoRenderer renderer : renderers) {
            callbacks.add(renderer.callbacks);
        }
        return callbacks;
    }
}
