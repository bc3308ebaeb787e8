/*
 * A View that can act as a WebRTC renderer. renderFrame ignores the frame contents and only
 * requests a redraw through postInvalidate, which can be called from threads other than the UI
 * thread.
 */
package com.telteria.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.webrtc.VideoRenderer;

/**
 * 视频显示控件，由 {@link LocalStream}/{@link RemoteStream} 的 attach 绑定到视频轨
 */
public class TelteriaVideoView extends View implements VideoRenderer.Callbacks {

    public TelteriaVideoView(Context context) {
        super(context);
    }

    public TelteriaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        postInvalidate();
    }
}
