/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served). The in-process database
 * lives and ends with the app itself, so no client ever disconnects from it: the writes asked for
 * on a disconnect are accepted and never become due.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }
}
