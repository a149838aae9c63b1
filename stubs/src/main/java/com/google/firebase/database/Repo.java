/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served): a working in-process JSON
 * tree. Values are Strings, Booleans, Longs (whole numbers), Doubles and nodes (maps); writes are
 * applied at once, and each listener hears the current data first, then every change under its
 * place, posted to the main thread as Firebase delivers them. The server-side replacements (the
 * cloud functions) read and write it directly through read and write.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class Repo {
    static final Repo INSTANCE = new Repo();

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();

    static final class Registration {
        final Query query;
        final Object listener;
        Object last;
        boolean delivered;
        boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** The data at a path, as a server reads it: nodes are ordered maps; null where nothing is. */
    public static Object read(String path) {
        return INSTANCE.get(split(path));
    }

    /** Writes every path of updates (null deletes) at once, as a server does. */
    public static void write(Map<String, Object> updates) {
        INSTANCE.update(new ArrayList<String>(), updates);
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[0-9]{1,10}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) parts.add(p);
        return parts;
    }

    /** A value as the database keeps it, or null where it holds nothing. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return (long) d;
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            if (value instanceof List) {
                List<Object> list = (List<Object>) value;
                for (int i = 0; i < list.size(); i++) put(node, String.valueOf(i), normalize(list.get(i)));
            } else {
                for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet())
                    put(node, String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Cannot store a " + value.getClass().getName());
    }

    private static void put(TreeMap<String, Object> node, String key, Object value) {
        if (value != null) node.put(key, value);
    }

    /** A copy of the value at path, nodes as ordered maps. */
    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    void set(List<String> path, Object value) {
        synchronized (this) {
            write(path, normalize(value));
        }
        changed();
    }

    /** Every entry is written before any listener hears of it; keys may be paths. */
    void update(List<String> path, Map<String, Object> children) {
        synchronized (this) {
            // Overlapping paths are written in the map's order here, unlike Firebase, which throws
            // a DatabaseException when one update path lies under another.
            for (Map.Entry<String, Object> e : children.entrySet()) {
                List<String> target = new ArrayList<>(path);
                target.addAll(split(e.getKey()));
                write(target, normalize(e.getValue()));
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    private void write(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            // A leaf written at the root is dropped here, which leaves the tree empty, while
            // Firebase stores the leaf at the root.
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        // a node left empty holds nothing
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    Registration register(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        synchronized (this) {
            registrations.add(r);
        }
        deliver(r);
        return r;
    }

    synchronized void unregister(Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private void changed() {
        List<Registration> all;
        synchronized (this) {
            all = new ArrayList<>(registrations);
        }
        for (Registration r : all) deliver(r);
    }

    /** Tells one listener what changed at its place since it last heard. */
    private void deliver(final Registration r) {
        final Object now = r.query.evaluate();
        final Object before;
        final boolean first;
        synchronized (this) {
            before = r.last;
            first = !r.delivered;
            if (!first && Objects.equals(before, now)) return;
            r.last = now;
            r.delivered = true;
        }
        if (r.listener instanceof ValueEventListener) {
            post(r, new Runnable() {
                @Override
                public void run() {
                    ((ValueEventListener) r.listener).onDataChange(r.query.snapshot(now));
                }
            });
            return;
        }
        // onChildMoved is never called here, unlike Firebase, which calls it when a child's place
        // in the order changes. A moved child is reported only as changed, or not at all if its
        // value is the same.
        final ChildEventListener listener = (ChildEventListener) r.listener;
        final Map<String, Object> old = children(before), cur = children(now);
        String previous = null;
        for (final Map.Entry<String, Object> e : cur.entrySet()) {
            final String prev = previous;
            final DataSnapshot child = r.query.getRef().child(e.getKey()).snapshotOf(e.getValue());
            if (!old.containsKey(e.getKey())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(child, prev);
                    }
                });
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(child, prev);
                    }
                });
            }
            previous = e.getKey();
        }
        for (final Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            final DataSnapshot child = r.query.getRef().child(e.getKey()).snapshotOf(e.getValue());
            post(r, new Runnable() {
                @Override
                public void run() {
                    listener.onChildRemoved(child);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    private static void post(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r.active) event.run();
            }
        });
    }

    /** The order of a query's children: by a child's value (null, false, true, numbers, text, nodes), then by key. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static LinkedHashMap<String, Object> ordered(List<Map.Entry<String, Object>> entries) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out;
    }
}
