package com.google.firebase.functions;

/**
 * Stand-in for Firebase Cloud Functions (a cloud service, not rebuilt here): what a callable
 * function answered.
 */
public final class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
