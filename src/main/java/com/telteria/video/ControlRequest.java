/*
 * Completes a pending start, stop or switch command once the server's reply arrives. The request
 * id given at construction picks the branch, and the reply's status code decides between success
 * and a command-specific VideoException for the registered listener.
 */
package com.telteria.video;

import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;

final class ControlRequest extends ServerRequest {
    private Conference conference;

    public ControlRequest(Conference conference, String requestId) {
        super(requestId);
    }

    @Override
    final void execute(ConferenceMessage message) {

        // The listener may be null; the reply is then consumed with no callback.
        final CompleteListener listener = this.getListener();
        int status = message.content.statusCode;
        String reason = message.content.reason;
        // A request id other than the three handled below matches no case, so the reply is
        // ignored.
        switch (this.getRequestId()) {
            case "start": {
                if (listener != null) {
                    VideoException ex = null;
                    // Only status 200 counts as success; for example, status 500 with reason
                    // "busy" yields a start-failed exception carrying "busy".
                    if (status != 200)
                        ex = new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_START_FAILED, reason);
                    listener.onCompleted(ex);
                }
                break;
            }
            case "stop": {
                if (listener != null) {
                    VideoException ex = null;
                    if (status != 200)
                        ex = new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_STOP_FAILED, reason);
                    listener.onCompleted(ex);
                }
                break;
            }
            case "switch": {
                if (listener != null) {
                    VideoException ex = null;
                    if (status != 200)
                        ex = new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_SWITCH_FAILED, reason);
                    listener.onCompleted(ex);
                }
                break;
            }
        }
    }
}
