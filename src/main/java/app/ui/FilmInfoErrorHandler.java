package app.ui;

import android.util.Log;

import java.util.function.Function;

/** A failed get_vod_info for the playing film is only logged; playback goes on. */
public final class FilmInfoErrorHandler implements Function<Throwable, Void> {
    public final int filmId;

    public FilmInfoErrorHandler(int filmId) {
        this.filmId = filmId;
    }

    @Override
    public Void apply(Throwable error) {
        Log.w("VideoPlayerActivity", "get_vod_info impossible pour le film " + filmId, error);
        return null;
    }
}
