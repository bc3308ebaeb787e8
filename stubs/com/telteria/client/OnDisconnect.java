// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

/** What the service does to a location when this client's connection drops. */
public class OnDisconnect {
    private final SyncReference reference;

    OnDisconnect(SyncReference reference) {
        this.reference = reference;
    }

    /** Registers the removal of the location; nothing is removed while the client stays online. */
    public void removeValue() {
        reference.tree.onDisconnectRemovals.add(reference.path);
    }
}
