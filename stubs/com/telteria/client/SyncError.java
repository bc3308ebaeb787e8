// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

/** An error of the sync service; the in-memory tree itself never fails. */
public class SyncError {
    private final String message;

    SyncError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
