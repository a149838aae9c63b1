/*
 * Stand-in for Firebase Storage (Firebase is not served): one object of the in-process file store.
 * A missing object fails its task.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects are local files, and each task comes back already complete, never still running.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        List<String> parts = new ArrayList<>();
        for (String p : (path + "/" + childPath).split("/")) if (!p.isEmpty()) parts.add(p);
        return new StorageReference(TextUtils.join("/", parts));
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    public UploadTask putBytes(byte[] bytes) {
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(new StorageException(e.getMessage())));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(path))));
    }

    /** A file Uri of the stored bytes. */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return Tasks.forException(StorageException.notFound(path));
        return Tasks.forResult(Uri.fromFile(file()));
    }

    public StreamDownloadTask getStream() {
        if (!file().isFile()) return new StreamDownloadTask(Tasks.<StreamDownloadTask.TaskSnapshot>forException(StorageException.notFound(path)));
        return new StreamDownloadTask(Tasks.forResult(new StreamDownloadTask.TaskSnapshot(file())));
    }

    @Override
    public String toString() {
        return "storage:/" + path;
    }
}
