/*
 * Handles the film screen's buttons, with each listener instance bound to one kind. Any click is
 * ignored while act.film is null. The watch path reads the saved progress on the activity's
 * executor, then returns to the UI thread to build the player intent. The favourite path hands
 * FilmActionRunnable kind 1 to the same executor.
 */
package ui;

import android.content.Intent;
import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import app.ui.FilmActionRunnable;

/** Buttons of the film screen: 0 summary, 1 watch, 2 trailer, 3 favourite. */
public final class FilmDetailsClickListener implements View.OnClickListener {
    public final FilmDetailsActivity activity;
    public final int kind;

    public FilmDetailsClickListener(FilmDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        FilmDetailsActivity act = activity;
        if (act.film == null) return;
        switch (kind) {
            case 0:
                // A click freezes the scrolling summary, a second click lets it scroll again.
                act.summaryScrolling = !act.summaryScrolling;
                if (act.summaryView != null) {
                    if (act.summaryScrolling) act.summaryView.saveScrollPosition();
                    else act.summaryView.resumeFromUserScroll();
                }
                break;
            case 1:
                // The saved progress is read off the UI thread; the player starts at it unless the
                // film is already watched.
                act.executor.execute(() -> {
                    FilmProgressEntity progress = null;
                    // Any failure while reading progress is swallowed and leaves progress null, so
                    // the film starts from 0.
                    try {
                        progress = act.database.filmProgressDao().getProgress(act.film.id, act.userId, act.playlistId);
                    } catch (Exception ignored) {
                    }
                    // A final copy is needed because the inner lambda cannot capture the
                    // reassigned local.
                    final FilmProgressEntity saved = progress;
                    act.runOnUiThread(() -> startPlayer(act, saved));
                });
                break;
            case 2:
                // A non-blank sourceId is preferred over the film's trailerUrl.
                act.playTrailer(!FilmDetailsActivity.isBlankText(act.sourceId) ? act.sourceId : act.film.trailerUrl);
                break;
            default:
                act.executor.execute(new FilmActionRunnable(act, act.film.id, 1));
                break;
        }
    }

    public static void startPlayer(FilmDetailsActivity act, FilmProgressEntity progress) {
        // The progress read is asynchronous; if the screen is already finishing by then, no player
        // is started.
        if (act.isFinishing()) return;
        Intent source = act.getIntent();
        Intent intent = new Intent(act, VideoPlayerActivity.class);
        intent.putExtra("filmId", act.film.id);
        intent.putExtra("filmName", act.filmTitle != null ? act.filmTitle : act.film.title);
        intent.putExtra("videoUrl", act.film.streamUrl);
        intent.putExtra("userId", act.userId);
        intent.putExtra("playlistId", act.playlistId);
        if (act.tmdbId != null) intent.putExtra("tmdb_id", act.tmdbId);
        // Each server credential is forwarded only when the launching intent carried it, and
        // absent keys are left out instead of being put as null.
        for (String key : new String[]{"serverUrl", "username", "password"}) {
            String value = source.getStringExtra(key);
            if (value != null) intent.putExtra(key, value);
        }
        // For example, progress 90000 on an unwatched film gives should_resume true and
        // start_position 90000, while progress 0 or a watched film gives false and 0.
        boolean resume = progress != null && progress.getProgress() > 0L && !progress.isWatched();
        intent.putExtra("should_resume", resume);
        intent.putExtra("start_position", resume ? progress.getProgress() : 0L);
        // Request code 1001 tags this launch so the player's result can be matched when it comes
        // back.
        act.startActivityForResult(intent, 1001);
    }
}
