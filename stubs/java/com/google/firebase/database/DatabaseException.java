package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (a cloud service, not rebuilt here): a value that can't be
 * read as the type asked for, or a failed operation.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
