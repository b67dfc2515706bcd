/*
 * Turns a failed VOD-info fetch into a cached result. Given a result and a throwable, it passes
 * the result through. When the throwable is non-null, it logs a warning with the stream id and
 * returns the stored fallback string instead.
 */
package app.net;

import android.util.Log;

import java.util.function.BiFunction;

public final class CacheFallback implements BiFunction {
    public final int streamId;
    public final String fallback;

    public CacheFallback(int streamId, String fallback) {
        this.streamId = streamId;
        this.fallback = fallback;
    }

    @Override
    public final Object apply(Object arg1, Object arg2) {
        String string = (String) arg1;
        Throwable throwable = (Throwable) arg2;
        if (throwable != null) {
            Log.w("IdAPI", "[CACHE] getVodInfo failed, using stale cache streamId=" + streamId, throwable);
            string = fallback;
        }

        return string;
    }
}
