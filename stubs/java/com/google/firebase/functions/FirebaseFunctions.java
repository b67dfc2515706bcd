package com.google.firebase.functions;

/**
 * Stand-in for Firebase Cloud Functions (a cloud service, not rebuilt here): hands out the
 * callable functions that {@link CloudFunctionsServer} answers in this process.
 */
public final class FirebaseFunctions {
    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
