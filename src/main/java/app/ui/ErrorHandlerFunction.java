/*
 * A Function used as an error callback. It receives a Throwable, handles it on the owner object
 * chosen by kind, and always returns null. Kinds 0 and 2 log a failed TMDB lookup and post a
 * follow-up task to the film or serie details activity's main handler. Kind 1 removes the key from
 * a search adapter's loading set and refreshes the adapter. Any other kind logs a session-recovery
 * error and runs a UI task on the splash activity. The key is the id or label passed into those
 * messages and tasks.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SplashActivity;

import java.util.function.Function;

public final class ErrorHandlerFunction implements Function {
    // Selects which owner type and error handling this instance uses.
    public final int kind;

    /**
     * The owner is cast according to kind. Pairing it with the wrong kind throws
     * ClassCastException inside apply.
     */
    public final Object target;

    public final String key;

    public ErrorHandlerFunction(Object target, int kind, String key) {
        this.kind = kind;
        this.target = target;
        this.key = key;
    }

    @Override
    public final Object apply(Object obj) {
        String str = this.key;
        Object owner = this.target;
        int kind = this.kind;
        // The argument must be a Throwable, since it is cast without a check.
        Throwable th = (Throwable) obj;
        switch (kind) {
            case 0:
                int filmIndex = FilmDetailsActivity.ZERO_INDEX;
                FilmDetailsActivity filmDetailsActivity = (FilmDetailsActivity) owner;
                Log.w("FilmDetailsActivity", "TMDB: erreur lors de la récupération des infos (movieId=" + str + ")", th);
                // The follow-up goes through the activity's mainHandler, so it runs on that
                // handler's thread rather than the one reporting the error.
                filmDetailsActivity.mainHandler.post(new FilmDetailsTask(filmDetailsActivity, 6));
                return null;
            case 1:
                ((SearchResultsAdapter) owner).loadingKeys.remove(str);
                ((SearchResultsAdapter) owner).refresh();
                return null;
            case 2:
                int serieIndex = SerieDetailsActivity.DEFAULT_STATE;
                SerieDetailsActivity serieDetailsActivity = (SerieDetailsActivity) owner;
                Log.w("SerieDetailsActivity", "TMDB: erreur lors de la récupération des infos (seriesId=" + str + ")", th);
                serieDetailsActivity.mainHandler.post(new SerieDetailsTask(serieDetailsActivity, 1));
                return null;
            default:
                int splashIndex = SplashActivity.staticIndex;
                SplashActivity splashActivity = (SplashActivity) owner;
                Log.e("SplashActivity", "attemptSessionRecovery: erreur (" + str + ")", th);
                splashActivity.runOnUiThread(new UiTaskRunner(splashActivity, str, 24));
                return null;
        }
    }
}
