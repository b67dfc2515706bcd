package ui;

import app.ui.FilmPlaybackRunnable;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.function.Consumer;

/**
 * Receives the details fetched from the server for a film (kind 1) or series (kind 0): the fields
 * the local copy lacks are filled in, and the details are shown when the category is still shown.
 */
public final class ItemLoadConsumer implements Consumer<Object> {
    public final FilmsActivity activity;
    public final Object entity;
    public final String category;
    public final int position;
    public final int kind;

    public ItemLoadConsumer(FilmsActivity activity, Object entity, String category, int position, int kind) {
        this.activity = activity;
        this.entity = entity;
        this.category = category;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void accept(Object details) {
        if (entity instanceof FilmEntity) {
            FilmEntity film = (FilmEntity) entity;
            if (details instanceof FilmEntity) {
                FilmEntity fetched = (FilmEntity) details;
                if (isEmpty(film.plot)) film.plot = fetched.plot;
                if (isEmpty(film.cast)) film.cast = fetched.cast;
                if (isEmpty(film.director)) film.director = fetched.director;
                if (isEmpty(film.genre)) film.genre = fetched.genre;
                if (isEmpty(film.releaseDate)) film.releaseDate = fetched.releaseDate;
                if (isEmpty(film.duration)) film.duration = fetched.duration;
                if (film.durationSeconds <= 0) film.durationSeconds = fetched.durationSeconds;
                if (isEmpty(film.backdropUrl)) film.backdropUrl = fetched.backdropUrl;
                if (isEmpty(film.trailerUrl)) film.trailerUrl = fetched.trailerUrl;
            }
            activity.runOnUiThread(new FilmPlaybackRunnable(activity, category, film, 0));
        } else if (entity instanceof SerieEntity) {
            SerieEntity serie = (SerieEntity) entity;
            if (details instanceof SerieEntity) {
                SerieEntity fetched = (SerieEntity) details;
                if (isEmpty(serie.plot)) serie.plot = fetched.plot;
                if (isEmpty(serie.genre)) serie.genre = fetched.genre;
                if (isEmpty(serie.cover)) serie.cover = fetched.cover;
                if (isEmpty(serie.cast)) serie.cast = fetched.cast;
                if (isEmpty(serie.director)) serie.director = fetched.director;
            }
            activity.runOnUiThread(new SerieItemRunnable(activity, category, serie, 0));
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
