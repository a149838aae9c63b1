/* Stand-in for the Firebase Realtime Database (Firebase is not served): a refused operation. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
