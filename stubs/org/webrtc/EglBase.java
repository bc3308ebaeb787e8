// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

/** Stand-in for the EGL holder: there is no GPU here, only the context object callers hand on. */
public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
