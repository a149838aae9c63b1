/*
 * Stand-in for Firebase Storage (Firebase is not served): a download as a stream, which
 * firebase-ui-storage's FirebaseImageLoader reads.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {
    StreamDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The object is read from its file at once, so the task is never still running. */
    public boolean isInProgress() {
        return !isComplete();
    }

    public boolean cancel() {
        return false;
    }

    public static class TaskSnapshot {
        private final File file;

        TaskSnapshot(File file) {
            this.file = file;
        }

        public InputStream getStream() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
