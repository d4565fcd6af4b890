/*
 * Replacement for the hosted Firebase realtime database, which no registry here serves and whose
 * server can't be had. It does the database's work inside this process: one tree shared by every
 * caller, as the server is shared by every device. Written from the app's calls.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // Nested unmodifiable maps of String, Boolean, Long and Double; a write replaces the maps on
    // its path, so an earlier root still shows the tree as it was. null while nothing is stored.
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();
    // the app process whose listeners these are: they go with it, the data stays (under
    // Robolectric each test starts a new one)
    private Object process;
    private long lastPushKey;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Keys are unique and sort after every earlier key.
     */
    synchronized String nextPushKey() {
        lastPushKey = Math.max(System.currentTimeMillis() * 1000, lastPushKey + 1);
        return String.format(Locale.US, "-%019d", lastPushKey);
    }

    synchronized void write(String path, Object value) {
        checkProcess();
        Object before = root;
        root = put(root, segments(path), 0, toStored(value));
        for (Listener listener : listeners) {
            listener.changed(before, root, false);
        }
    }

    synchronized void listen(DatabaseReference reference, Object callback, boolean once) {
        checkProcess();
        Listener listener = new Listener(reference, callback);
        if (!once) {
            listeners.add(listener);
        }
        listener.changed(null, root, true);
    }

    synchronized void unlisten(DatabaseReference reference, Object callback) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener.callback == callback && listener.reference.getPath().equals(reference.getPath())) {
                listener.active = false;
                listeners.remove(listener);
            }
        }
    }

    private void checkProcess() {
        if (process != ActivityThread.currentApplication()) {
            process = ActivityThread.currentApplication();
            for (Listener listener : listeners) {
                listener.active = false;
            }
            listeners.clear();
        }
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String[] path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object put(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = put(map.get(path[depth]), path, depth + 1, value);
        if (child == null) {
            map.remove(path[depth]);
        } else {
            map.put(path[depth], child);
        }
        // a node left with no children disappears
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    /**
     * Turns what a caller writes into what is stored: numbers as Long or Double, maps and objects
     * (through their public getters, less those marked Exclude) as maps, null values left out.
     */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        Map<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putStored(map, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                for (Method method : value.getClass().getMethods()) {
                    String property = propertyName(method);
                    if (property != null) {
                        putStored(map, property, method.invoke(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    private static void putStored(Map<String, Object> map, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            map.put(key, stored);
        }
    }

    /**
     * getX and isX give "x"; other methods, and getters marked Exclude, give null.
     */
    private static String propertyName(Method method) {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /**
     * One registered callback. Events are worked out when the data changes and delivered on the
     * main thread afterwards, as the hosted client delivers them.
     */
    private static final class Listener {
        private final DatabaseReference reference;
        private final Object callback;
        private volatile boolean active = true;

        Listener(DatabaseReference reference, Object callback) {
            this.reference = reference;
            this.callback = callback;
        }

        void changed(Object before, Object after, boolean first) {
            String[] path = segments(reference.getPath());
            final Object old = get(before, path);
            final Object now = get(after, path);
            if (!first && Objects.equals(old, now)) {
                return;
            }
            if (callback instanceof ValueEventListener) {
                final DataSnapshot snapshot = new DataSnapshot(reference, now);
                post(() -> ((ValueEventListener) callback).onDataChange(snapshot));
                return;
            }
            final ChildEventListener childListener = (ChildEventListener) callback;
            Map<?, ?> oldChildren = old instanceof Map ? (Map<?, ?>) old : Collections.emptyMap();
            Map<?, ?> newChildren = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
            for (Map.Entry<?, ?> entry : oldChildren.entrySet()) {
                if (!newChildren.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(reference.child((String) entry.getKey()), entry.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previousKey = null;
            for (Map.Entry<?, ?> entry : newChildren.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(reference.child((String) entry.getKey()), entry.getValue());
                final String previous = previousKey;
                if (!oldChildren.containsKey(entry.getKey())) {
                    post(() -> childListener.onChildAdded(snapshot, previous));
                } else if (!oldChildren.get(entry.getKey()).equals(entry.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot, previous));
                }
                previousKey = (String) entry.getKey();
            }
        }

        private void post(final Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }
}
