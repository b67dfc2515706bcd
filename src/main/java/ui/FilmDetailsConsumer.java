/*
 * Routes each background result of the film screen by kind. TMDB details are moved to the UI
 * thread, and the state pair updates the buttons directly. For kind 1, the JSON is merged into
 * act.film and a tmdb id is taken if none is known yet. FilmDetailsTask 8 is then posted to the
 * main handler, even when the result was not a JSONObject. mergeVodInfo never overwrites a text
 * field that already has content or a duration that is already positive.
 */
package ui;

import android.text.TextUtils;
import android.util.Pair;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Consumer;

import app.net.FilmDetailsData;
import app.ui.FilmDetailsTask;
import app.ui.UiTask;

/**
 * Results of the film screen's background work: 0 TMDB details, 1 the provider's get_vod_info
 * answer, 3 the (progress, favourite) pair.
 */
public final class FilmDetailsConsumer implements Consumer<Object> {
    public final FilmDetailsActivity activity;
    public final int kind;

    public FilmDetailsConsumer(FilmDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        FilmDetailsActivity act = activity;
        switch (kind) {
            case 0:
                // Results of any other type are dropped, and no UI update follows.
                if (result instanceof FilmDetailsData) act.runOnUiThread(new UiTask(act, result, 16));
                break;
            case 1:
                if (result instanceof JSONObject && act.film != null && mergeVodInfo(act.film, (JSONObject) result)) {
                    // UiTask 18 runs only after a real change, and it goes to the executor, not
                    // the UI thread.
                    act.executor.execute(new UiTask(act, act.film, 18));
                }
                if (result instanceof JSONObject && TextUtils.isEmpty(act.tmdbId)) {
                    JSONObject info = ((JSONObject) result).optJSONObject("info");
                    // tmdb_id is read first with tmdb as the fallback; a missing info object gives
                    // an empty string.
                    String id = info != null ? info.optString("tmdb_id", info.optString("tmdb", "")) : "";
                    // Only all-digit ids other than "0" are kept: "603" is taken, while "0", ""
                    // and "12a" are not.
                    if (id.matches("\\d+") && !"0".equals(id)) act.tmdbId = id;
                }
                // Posted whatever the result was, so the follow-up step runs even when the answer
                // was unusable.
                act.mainHandler.post(new FilmDetailsTask(act, 8));
                break;
            default: {
                Pair<?, ?> pair = (Pair<?, ?>) result;
                // A null or non-Boolean second element counts as not favourite.
                act.favorite = Boolean.TRUE.equals(pair.second);
                act.updateFavoriteButton();
                act.updateProgressButton((FilmProgressEntity) pair.first);
                break;
            }
        }
    }

    private static boolean blank(String s) {
        return FilmDetailsActivity.isBlankText(s);
    }

    /** Fills the film's empty fields from get_vod_info; true when one changed. */
    public static boolean mergeVodInfo(FilmEntity film, JSONObject json) {
        JSONObject info = json.optJSONObject("info");
        if (info == null) return false;
        boolean changed = false;
        // Each field reads its main key, then an alternate, with "" as the last default; plot, for
        // example, falls back to description.
        String plot = info.optString("plot", info.optString("description", ""));
        if (blank(film.plot) && !blank(plot)) { film.plot = plot; changed = true; }
        String director = info.optString("director", "");
        if (blank(film.director) && !blank(director)) { film.director = director; changed = true; }
        String cast = info.optString("cast", info.optString("actors", ""));
        if (blank(film.cast) && !blank(cast)) { film.cast = cast; changed = true; }
        String genre = info.optString("genre", "");
        if (blank(film.genre) && !blank(genre)) { film.genre = genre; changed = true; }
        String release = info.optString("releasedate", info.optString("release_date", ""));
        if (blank(film.releaseDate) && !blank(release)) { film.releaseDate = release; changed = true; }
        String duration = info.optString("duration", "");
        if (blank(film.duration) && !blank(duration)) { film.duration = duration; changed = true; }
        // This field uses a positive check instead of blank: 0 or below means unknown, and a
        // missing duration_secs reads as 0 and changes nothing.
        int secs = info.optInt("duration_secs", 0);
        if (film.durationSeconds <= 0 && secs > 0) { film.durationSeconds = secs; changed = true; }
        String trailer = info.optString("youtube_trailer", "");
        if (blank(film.trailerUrl) && !blank(trailer)) { film.trailerUrl = trailer; changed = true; }
        String poster = info.optString("movie_image", info.optString("cover_big", ""));
        if (blank(film.posterUrl) && !blank(poster)) { film.posterUrl = poster; changed = true; }
        String rating = info.optString("rating", "");
        if (blank(film.rating) && !blank(rating)) { film.rating = rating; changed = true; }
        // Only the first backdrop_path entry is used, and only when it is not blank.
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        if (blank(film.backdropUrl) && backdrops != null && backdrops.length() > 0 && !blank(backdrops.optString(0, ""))) {
            film.backdropUrl = backdrops.optString(0);
            changed = true;
        }
        // True when at least one field was filled; the kind 1 branch uses this to decide whether
        // to run UiTask 18.
        return changed;
    }
}
