/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served): a place in the in-process
 * tree of Repo, with Firebase's writes.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, false, false, null, 0, false);
    }

    /**
     * No key is checked here, unlike Firebase, which throws a DatabaseException for a path
     * containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String childPath) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Repo.split(childPath));
        return new DatabaseReference(p);
    }

    /** A child with a new key; keys sort in the order they were made. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Repo.INSTANCE.set(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        Repo.INSTANCE.update(path, children);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> children, final CompletionListener listener) {
        Repo.INSTANCE.update(path, children);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    DataSnapshot snapshotOf(Object value) {
        return new DataSnapshot(this, value);
    }

    @Override
    public String toString() {
        // Firebase gives the reference's full URL instead of this db:/ path.
        return "db:/" + TextUtils.join("/", path);
    }
}
