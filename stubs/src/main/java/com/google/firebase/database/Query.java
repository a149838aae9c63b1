/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served): a query over the
 * in-process tree of Repo, ordered by key or by a child's value, filtered by equalTo and limited
 * from either end.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private final String orderChild;
    private final boolean ordered;
    private final boolean hasEqual;
    private final Object equal;
    private final int limit;
    private final boolean fromLast;

    Query(List<String> path, String orderChild, boolean ordered, boolean hasEqual, Object equal, int limit, boolean fromLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.ordered = ordered;
        this.hasEqual = hasEqual;
        this.equal = equal;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    /**
     * A second orderBy call just replaces the first here, unlike Firebase, which throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String child) {
        return new Query(path, child, true, hasEqual, equal, limit, fromLast);
    }

    public Query orderByKey() {
        return new Query(path, null, true, hasEqual, equal, limit, fromLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderChild, ordered, true, value, limit, fromLast);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderChild, ordered, true, value, limit, fromLast);
    }

    public Query equalTo(double value) {
        return new Query(path, orderChild, ordered, true, Repo.normalize(value), limit, fromLast);
    }

    /**
     * A limit of zero or below means no limit here, and a second limit replaces the first, while
     * Firebase throws IllegalArgumentException for both.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, orderChild, ordered, hasEqual, equal, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderChild, ordered, hasEqual, equal, limit, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.INSTANCE.register(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.INSTANCE.register(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot(evaluate());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.INSTANCE.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.INSTANCE.unregister(listener);
    }

    DataSnapshot snapshot(Object value) {
        return getRef().snapshotOf(value);
    }

    /** The data this query selects now. */
    Object evaluate() {
        Object value = Repo.INSTANCE.get(path);
        if (!(value instanceof Map) || !(ordered || hasEqual || limit > 0)) return value;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderChild != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = Repo.compareValues(childValue(a), childValue(b));
                    return byValue != 0 ? byValue : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (hasEqual) {
            List<Map.Entry<String, Object>> matching = new ArrayList<>();
            for (Map.Entry<String, Object> e : entries) {
                boolean match = orderChild != null
                        ? childValue(e) != null && Repo.compareValues(childValue(e), equal) == 0
                        : e.getKey().equals(equal);
                if (match) matching.add(e);
            }
            entries = matching;
        }
        if (limit > 0 && entries.size() > limit) {
            entries = fromLast ? entries.subList(entries.size() - limit, entries.size()) : entries.subList(0, limit);
        }
        return entries.isEmpty() ? null : Repo.ordered(entries);
    }

    private Object childValue(Map.Entry<String, Object> entry) {
        Object value = entry.getValue();
        for (String key : Repo.split(orderChild)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    @Override
    public String toString() {
        return getRef().toString();
    }
}
