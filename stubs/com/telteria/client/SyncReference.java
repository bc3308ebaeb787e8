// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the tree. */
public class SyncReference {

    public interface CompletionListener {
        void onComplete(SyncError error, SyncReference reference);
    }

    final Tree tree;
    final List<String> path;

    SyncReference(Tree tree, List<String> path) {
        this.tree = tree;
        this.path = Collections.unmodifiableList(path);
    }

    public SyncReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new SyncReference(tree, childPath);
    }

    /** A child under a new key: unique, and later keys sort after earlier ones. */
    public SyncReference push() {
        return child(Tree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public SyncReference getParent() {
        return path.isEmpty() ? null : new SyncReference(tree, path.subList(0, path.size() - 1));
    }

    public SyncReference getRoot() {
        return new SyncReference(tree, new ArrayList<String>());
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        tree.write(Collections.singletonMap(path, value), complete(listener));
    }

    public void updateChildren(Map<String, Object> children) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            writes.put(child(entry.getKey()).path, entry.getValue());
        }
        tree.write(writes, null);
    }

    public void removeValue() {
        setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.removeListener(path, listener);
    }

    private Runnable complete(final CompletionListener listener) {
        if (listener == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, SyncReference.this);
            }
        };
    }

    @Override
    public String toString() {
        return "https://" + tree.appId + ".telteria.com/" + String.join("/", path);
    }
}
