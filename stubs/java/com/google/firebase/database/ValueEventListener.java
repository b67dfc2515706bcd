package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (a cloud service, not rebuilt here): the listener of a
 * value at a path.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
