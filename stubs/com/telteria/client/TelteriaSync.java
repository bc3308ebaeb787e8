// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

import java.util.ArrayList;

/** Entry point of the sync replacement. */
public final class TelteriaSync {
    private static Tree tree = new Tree("telteria");

    private TelteriaSync() {
    }

    /** Starts an empty tree for the app; references taken before keep the old one. */
    public static void initializeApp(String appId) {
        tree = new Tree(appId);
    }

    /** The location at path ("" for the root) in the current app's tree. */
    public static SyncReference getReference(String path) {
        return new SyncReference(tree, new ArrayList<String>()).child(path);
    }
}
