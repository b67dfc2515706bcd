package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here). No account can sign
 * in through it, so there is no current user unless one was set on it.
 */
public final class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    synchronized void setCurrentUser(FirebaseUser user) {
        currentUser = user;
    }

    public void signOut() {
        setCurrentUser(null);
    }
}
