/*
 * Server request whose execute ignores the reply entirely, leaving nothing to run when a response
 * arrives.
 */
package com.telteria.video;

final class EmptyRequest extends ServerRequest {
    private Conference conference;

    public EmptyRequest(Conference conference, String requestId) {
        super(requestId);
    }

    @Override
    final void execute(ConferenceMessage message) {

    }
}
