/*
 * Unlike the library, which sends calls over HTTPS, calls here run serially on one shared thread,
 * and a handler's RuntimeException becomes INTERNAL.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Functions (a cloud service, not rebuilt here): one callable function,
 * answered by the in-process {@link CloudFunctionsServer} on a background thread.
 */
public final class HttpsCallableReference {
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        NETWORK.execute(() -> {
            try {
                source.setResult(new HttpsCallableResult(CloudFunctionsServer.get().handle(name, data)));
            } catch (FirebaseFunctionsException e) {
                source.setException(e);
            } catch (RuntimeException e) {
                source.setException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null));
            }
        });
        return source.getTask();
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }
}
