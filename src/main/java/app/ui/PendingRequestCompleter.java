package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Completion callback. Kinds 0 and 1 remove the key from the loading keys of a
 * {@link FilmsActivity}; any other kind forwards the result or error to a
 * {@link CompletableFuture} and always removes the key from the pending requests.
 */
public final class PendingRequestCompleter implements BiConsumer {

    public final int kind;

    public final Object owner;

    public final String key;

    public PendingRequestCompleter(Object owner, int kind, String key) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void accept(Object result, Object error) {
        switch (kind) {
        case 0:
            ((FilmsActivity)owner).loadingKeys.remove(key);
            break;
        case 1:
            ((FilmsActivity)owner).loadingKeys.remove(key);
            break;
        default:
            ConcurrentHashMap pending = app.net.ApiCredentials.pendingRequests;
            CompletableFuture future = (CompletableFuture)owner;
            String key = this.key;
            // The finally removes the pending key even if completing the future throws, so the
            // entry cannot stay in the map.
            try {
                if (error == null) {
                    future.complete(result);
                } else {
                    // The error must be a Throwable; any other type fails this cast.
                    future.completeExceptionally((Throwable) error);
                }
            } finally {
                pending.remove(key);
            }
            break;
    }
}
}
