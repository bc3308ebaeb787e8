// Replacement of the realtime sync service (not the real client): one in-memory tree in this process.
package com.telteria.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * The values of one app: nested sorted maps, replaced (never changed) along the written path, so
 * the tree before a write stays whole to compare with. Child events are posted to the main looper.
 */
final class Tree {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] pushRandom = new int[12];
    private static long lastPushTime = -1;

    private static final class Registration {
        final SyncReference reference;
        final ChildEventListener listener;

        Registration(SyncReference reference, ChildEventListener listener) {
            this.reference = reference;
            this.listener = listener;
        }
    }

    final String appId;
    final List<List<String>> onDisconnectRemovals = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Object root;

    Tree(String appId) {
        this.appId = appId;
    }

    /**
     * Eight characters of time, then twelve random ones; within one millisecond the random part
     * counts up, so keys are unique and sort in the order they were made.
     */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            for (; i >= 0 && pushRandom[i] == 63; i--) {
                pushRandom[i] = 0;
            }
            pushRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) {
                pushRandom[i] = RANDOM.nextInt(64);
            }
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (now & 63));
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        }
        return new String(key);
    }

    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = put(map.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            map.remove(path.get(index));
        } else {
            map.put(path.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Maps become sorted maps without null or empty children; an empty map is no value. */
    private static Object normalize(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                map.put(String.valueOf(entry.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    void write(Map<List<String>, Object> writes, Runnable onComplete) {
        Object before = root;
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            root = put(root, entry.getKey(), 0, normalize(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            List<String> path = registration.reference.path;
            dispatch(registration, children(get(before, path)), children(get(root, path)));
        }
        if (onComplete != null) {
            mainHandler.post(onComplete);
        }
    }

    void addListener(SyncReference reference, ChildEventListener listener) {
        Registration registration = new Registration(reference, listener);
        registrations.add(registration);
        dispatch(registration, new TreeMap<String, Object>(), children(get(root, reference.path)));
    }

    void removeListener(List<String> path, ChildEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.reference.path.equals(path)) {
                registrations.remove(registration);
            }
        }
    }

    private static Map<String, Object> children(Object node) {
        TreeMap<String, Object> children = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.put((String) entry.getKey(), entry.getValue());
            }
        }
        return children;
    }

    private void dispatch(final Registration registration, Map<String, Object> before, Map<String, Object> after) {
        for (final Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = snapshot(registration, entry);
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (final Map.Entry<String, Object> entry : after.entrySet()) {
            final DataSnapshot snapshot = snapshot(registration, entry);
            final String previousKey = previous;
            previous = entry.getKey();
            if (!before.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
        }
    }

    private static DataSnapshot snapshot(Registration registration, Map.Entry<String, Object> entry) {
        return new DataSnapshot(registration.reference.child(entry.getKey()), entry.getValue());
    }

    /** Delivered later on the main looper, and only while the listener is still registered. */
    private void post(final Registration registration, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (registrations.contains(registration)) {
                    event.run();
                }
            }
        });
    }
}
