package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (a cloud service, not rebuilt here): why a listener was
 * cancelled. The codes are the service's own (e.g. NETWORK_ERROR -24, PERMISSION_DENIED -3).
 */
public final class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int UNAVAILABLE = -10;
    public static final int NETWORK_ERROR = -24;

    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
