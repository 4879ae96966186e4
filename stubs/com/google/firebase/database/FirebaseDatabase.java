// Stand-in for Firebase Realtime Database: one in-memory tree for the whole process; listeners
// hear of changes through the main Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final HashMap<String, Object> root = new HashMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    // The root
    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public static void resetForTests() {
        root.clear();
        watches.clear();
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        // Segments are not checked here, while Firebase rejects keys containing '.', '#', '$', '['
        // or ']'.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    // A copy of the value at path: a leaf, a HashMap of the children, or null
    static Object read(List<String> path) {
        return copy(walk(root, path));
    }

    // The value at path below node, or null
    static Object walk(Object node, List<String> path) {
        for (String part : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static void write(List<String> path, Object value) {
        Object before = read(path);
        if (Objects.equals(before, value)) {
            return;
        }
        List<HashMap<String, Object>> nodes = new ArrayList<>();
        HashMap<String, Object> node = root;
        for (String part : path.subList(0, path.size() - 1)) {
            nodes.add(node);
            Object next = node.get(part);
            if (!(next instanceof HashMap)) {
                // Writing under a leaf turns it into a node
                next = new HashMap<String, Object>();
                node.put(part, next);
            }
            node = (HashMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            // Any non-map value is kept as given, with no conversion of objects or lists into
            // child maps as Firebase performs.
            node.put(last, copy(value));
        } else {
            node.remove(last);
            // A node left with no children is gone
            for (int i = path.size() - 2; i >= 0 && node.isEmpty(); i--) {
                node = nodes.get(i);
                node.remove(path.get(i));
            }
        }
        for (Watch watch : new ArrayList<>(watches)) {
            if (startsWith(watch.path, path) || startsWith(path, watch.path)) {
                schedule(watch);
            }
        }
    }

    static void watch(Watch watch) {
        watches.add(watch);
        schedule(watch);
    }

    // Removes the listener's watches on path; events already posted to them are dropped
    static void unwatch(List<String> path, Object listener) {
        for (Watch watch : new ArrayList<>(watches)) {
            if (watch.path.equals(path) && (watch.valueListener == listener || watch.childListener == listener)) {
                watches.remove(watch);
            }
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    // Each change gives one event, carrying the value that change left
    private static void schedule(final Watch watch) {
        final Object value = read(watch.path);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (watches.contains(watch)) {
                    watch.deliver(value);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> children = new HashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            children.put(child.getKey(), copy(child.getValue()));
        }
        return children;
    }

    static class Watch {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        final Set<String> seen = new HashSet<>();

        Watch(List<String> path, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        @SuppressWarnings("unchecked")
        void deliver(Object value) {
            if (valueListener != null) {
                if (once) {
                    watches.remove(this);
                }
                valueListener.onDataChange(new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value));
                return;
            }
            // Each child not yet told of, in key order
            Map<String, Object> children = new TreeMap<>();
            if (value instanceof Map) {
                children.putAll((Map<String, Object>) value);
            }
            seen.retainAll(children.keySet());
            String previous = null;
            for (Map.Entry<String, Object> child : children.entrySet()) {
                if (seen.add(child.getKey())) {
                    childListener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), previous);
                }
                previous = child.getKey();
            }
        }
    }
}
