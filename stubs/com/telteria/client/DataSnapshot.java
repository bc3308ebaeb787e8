// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

import java.util.HashMap;
import java.util.Map;

/** A location's value at one moment. */
public class DataSnapshot {
    private final SyncReference reference;
    private final Object value;

    DataSnapshot(SyncReference reference, Object value) {
        this.reference = reference;
        this.value = value;
    }

    public String getKey() {
        return reference.getKey();
    }

    public SyncReference getRef() {
        return reference;
    }

    public DataSnapshot child(String path) {
        SyncReference child = reference.child(path);
        return new DataSnapshot(child, Tree.get(value, child.path.subList(reference.path.size(), child.path.size())));
    }

    /** A String, Boolean or Number for a leaf, a Map of the children for a node, null for none. */
    public Object getValue() {
        return copy(value);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
