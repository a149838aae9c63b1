/* Stand-in for Firebase Storage (Firebase is not served): a stored object's facts. */
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;

    StorageMetadata(String path) {
        this.path = path;
    }

    /** The object's path in the store. */
    public String getPath() {
        return path;
    }
}
