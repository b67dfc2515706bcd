/*
 * Logs a failed TMDB season request as a warning, tagged with the activity's name and naming the
 * season number. Nothing on screen changes.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.function.Function;

/** A failed TMDB season request is logged; the season keeps its provider data. */
public final class LoadErrorHandler implements Function<Throwable, Void> {
    public final SerieDetailsActivity activity;
    public final int seasonNumber;
    public final int kind;

    public LoadErrorHandler(SerieDetailsActivity activity, int seasonNumber, int kind) {
        this.activity = activity;
        this.seasonNumber = seasonNumber;
        this.kind = kind;
    }

    @Override
    public Void apply(Throwable error) {
        Log.w("SerieDetailsActivity", "TMDB saison " + seasonNumber + " indisponible", error);
        // Function must return a value, and Void allows only null.
        return null;
    }
}
