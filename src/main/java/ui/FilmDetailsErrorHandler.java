/*
 * Turns a failed progress and favourite load into a logged warning and a UiTask 14 posted to the
 * main handler; apply returns null as its Void result.
 */
package ui;

import android.util.Log;

import com.albevo.wave_iptv.FilmDetailsActivity;

import java.util.function.Function;

import app.ui.UiTask;

/** Failure of the film screen's progress and favourite load: the error is shown (UiTask 14). */
public final class FilmDetailsErrorHandler implements Function<Throwable, Void> {
    public final FilmDetailsActivity activity;
    public final int kind;
    public final String requestId;

    public FilmDetailsErrorHandler(FilmDetailsActivity activity, int kind, String requestId) {
        this.activity = activity;
        this.kind = kind;
        this.requestId = requestId;
    }

    @Override
    public Void apply(Throwable error) {
        Log.w("FilmDetailsActivity", "Chargement progression/favori impossible", error);
        // Posting lets apply run on any thread, while UiTask 14 shows the error on the main
        // thread.
        activity.mainHandler.post(new UiTask(activity, error, 14));
        return null;
    }
}
