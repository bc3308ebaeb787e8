/*
 * Base class for a request awaiting a server reply, identified by a request id and carrying an
 * optional completion listener. dispatch hands an incoming ConferenceMessage to the subclass's
 * execute.
 */
package com.telteria.video;

import com.telteria.video.listener.CompleteListener;

abstract class ServerRequest {

    private String requestId;
    private CompleteListener listener;

    public final CompleteListener getListener() {
        return listener;
    }

    public final void setListener(CompleteListener listener) {
        this.listener = listener;
    }

    public final String getRequestId() {
        return requestId;
    }

    public ServerRequest(String requestId) {
        this.requestId = requestId;
    }

    abstract void execute(ConferenceMessage message);

    final void dispatch(ConferenceMessage message){
        execute(message);
    }
}
