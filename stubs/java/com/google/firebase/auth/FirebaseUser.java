package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): a signed-in account.
 */
public final class FirebaseUser {
    private final String uid;

    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
