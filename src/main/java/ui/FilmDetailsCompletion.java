package ui;

import com.albevo.wave_iptv.FilmDetailsActivity;

import java.util.function.BiConsumer;

/** End of a film-screen request: 0 TMDB (a later call may ask again), 1 the provider fetch. */
public final class FilmDetailsCompletion implements BiConsumer<Object, Throwable> {
    public final FilmDetailsActivity activity;
    public final int kind;

    public FilmDetailsCompletion(FilmDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Throwable error) {
        if (kind == 0) {
            activity.tmdbRequested = false;
        } else {
            activity.fetchInProgress = false;
        }
    }
}
