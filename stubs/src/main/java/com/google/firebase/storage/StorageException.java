/* Stand-in for Firebase Storage (Firebase is not served): a failed operation. */
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }

    static StorageException notFound(String path) {
        return new StorageException("Object does not exist at location: " + path);
    }
}
