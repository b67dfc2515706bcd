/*
 * Logs, once the series screen's TMDB request completes, which id was asked for and whether the
 * request failed; the result itself is ignored.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.function.BiConsumer;

/** End of the series screen's TMDB details request (logged; tmdbRequested stays set). */
public final class CompletionHandler implements BiConsumer<Object, Throwable> {
    public final SerieDetailsActivity activity;
    public final int kind;

    public CompletionHandler(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Throwable error) {
        // Only whether an error occurred is logged, not its message. lastTmdbId is read when the
        // request completes.
        Log.d("SerieDetailsActivity", "TMDB: requête terminée (tmdbId=" + activity.lastTmdbId + ", erreur=" + (error != null) + ")");
    }
}
