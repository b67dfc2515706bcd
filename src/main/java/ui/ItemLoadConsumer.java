/*
 * Takes server details for a film or series entity and opens that entity's details on the main
 * thread. For a film, details that are a JSONObject are merged through FilmDetailsConsumer before
 * FilmPlaybackRunnable runs. For a series, the plot, genre, cover, cast and director that are null
 * or empty are filled from the details' "info" object before SerieItemRunnable runs. The branch
 * taken depends only on the entity's type.
 */
package ui;

import app.ui.FilmPlaybackRunnable;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Receives the details fetched from the server (get_vod_info, get_series_info) for a film (kind 1)
 * or series (kind 0): the fields the local copy lacks are filled in from its "info", and the
 * details are shown when the category is still shown.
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
            // Details that are not a JSONObject leave the film with its local data, and it is
            // still opened.
            if (details instanceof JSONObject) FilmDetailsConsumer.mergeVodInfo(film, (JSONObject) details);
            activity.runOnUiThread(new FilmPlaybackRunnable(activity, category, film, 0));
        } else if (entity instanceof SerieEntity) {
            SerieEntity serie = (SerieEntity) entity;
            // A missing or non-object "info" leaves the series untouched, and it is still opened.
            JSONObject info = details instanceof JSONObject ? ((JSONObject) details).optJSONObject("info") : null;
            if (info != null) {
                // Only fields that are null or empty are filled; optString gives "" for a missing
                // key, so such a field stays empty.
                if (isEmpty(serie.plot)) serie.plot = info.optString("plot");
                if (isEmpty(serie.genre)) serie.genre = info.optString("genre");
                if (isEmpty(serie.cover)) serie.cover = info.optString("cover");
                if (isEmpty(serie.cast)) serie.cast = info.optString("cast");
                if (isEmpty(serie.director)) serie.director = info.optString("director");
            }
            // The UI work is posted with runOnUiThread, so this consumer may be called on any
            // thread.
            activity.runOnUiThread(new SerieItemRunnable(activity, category, serie, 0));
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
