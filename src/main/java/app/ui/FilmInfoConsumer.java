/*
 * Takes the provider's film info as JSON and merges it into the film entity held by the player.
 * Only when mergeVodInfo returns true does it hand ActivityAction kind 6 to runOnUiThread, which
 * runs it at once on the main thread or posts it there.
 */
package app.ui;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import org.json.JSONObject;

import java.util.function.Consumer;

import ui.FilmDetailsConsumer;

/** The provider's get_vod_info answer for the playing film: empty fields are filled and shown. */
public final class FilmInfoConsumer implements Consumer<JSONObject> {
    public final VideoPlayerActivity activity;
    public final FilmEntity film;
    public final int filmId;
    public final int kind;

    public FilmInfoConsumer(VideoPlayerActivity activity, FilmEntity film, int filmId, int kind) {
        this.activity = activity;
        this.film = film;
        this.filmId = filmId;
        this.kind = kind;
    }

    @Override
    public void accept(JSONObject info) {
        // A null answer, or a merge that returns false, ends here without touching the screen.
        if (info != null && FilmDetailsConsumer.mergeVodInfo(film, info)) {
            activity.runOnUiThread(new ActivityAction(activity, 6));
        }
    }
}
