/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served): the data at one place of
 * the in-process tree, as a listener or a single read sees it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** A String, Boolean, Long, Double, or a Map for a node; null where nothing is stored. */
    public Object getValue() {
        return plain(value);
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String key : Repo.split(path)) v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return new DataSnapshot(ref.child(path), v);
    }

    /** The children in the order of the query or of their keys; empty, never null, for a leaf. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public boolean exists() {
        return value != null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
