// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

/** The engine calls back later, after the call returns: callbacks are posted to the main looper. */
final class MainThread {
    private MainThread() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
