package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (a cloud service, not rebuilt here): the value read at a
 * path (null when nothing is there).
 */
public final class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    /** The value as the given type; a value of another type can't be converted. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getSimpleName());
    }
}
