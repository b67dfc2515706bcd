/*
 * Runs one deferred step for a VideoPlayerActivity. Action 0 sends an in-app broadcast that the
 * film with the stored id was watched and logs it. Any other action treats the stored int as a
 * view id and moves focus to that view, falling back to the player's own controls.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.content.Intent;
import android.view.View;

import androidx.media3.ui.R;

import com.albevo.wave_iptv.VideoPlayerActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Actions différées de {@link VideoPlayerActivity}.
 */
public final class VideoPlayerRunnable implements Runnable {

    public final VideoPlayerActivity activity;
    /** Identifiant du film (action 0) ou de la vue à focaliser (autres actions). */
    public final int filmId;
    /** 0 = diffusion ACTION_CONTENT_WATCHED, sinon restauration du focus. */
    public final int action;

    public VideoPlayerRunnable(VideoPlayerActivity activity, int filmId, int action) {
        this.action = action;
        this.activity = activity;
        this.filmId = filmId;
    }

    @Override
    public void run() {
        VideoPlayerActivity activity = this.activity;
        int filmId = this.filmId;
        switch (action) {
            case 0: {
                // Extras are contentType "film", filmId and isWatched true; only receivers
                // registered with LocalBroadcastManager in this process get it.
                Intent watchedIntent = new Intent("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED");
                watchedIntent.putExtra("contentType", "film");
                watchedIntent.putExtra("filmId", filmId);
                watchedIntent.putExtra("isWatched", true);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(watchedIntent);
                LogMessageBuilder.log(filmId, "savePlaybackProgressWithBroadcast (Executor Film) - Broadcast 'vu' envoyé pour FilmID: ", "VideoPlayerActivity");
                return;
            }
            default: {
                // Affiche les contrôles puis donne le focus à la vue demandée ou à un repli.
                try {
                    // toggleControls runs only when controlsVisible is false, so controls already
                    // shown are not hidden by the toggle.
                    if (!activity.controlsVisible) {
                        activity.toggleControls();
                    }
                    View target = activity.findViewById(filmId);
                    // The requested view is used only if it exists, is enabled and is VISIBLE;
                    // otherwise the fallbacks are tried.
                    if (target != null && target.isEnabled() && target.getVisibility() == View.VISIBLE) {
                        target.requestFocus();
                        return;
                    }
                    // Repli : bouton lecture/pause, puis barre de progression.
                    View fallback = activity.playerView.findViewById(R.id.exo_play_pause);
                    if (fallback == null) {
                        fallback = activity.playerView.findViewById(R.id.exo_play);
                        if (fallback == null) {
                            fallback = activity.playerView.findViewById(R.id.exo_pause);
                        }
                    }
                    // The first play button found among exo_play_pause, exo_play and exo_pause is
                    // used only if visible; exo_progress is then tried without a visibility check,
                    // and any exception ends the attempt with no focus change.
                    if (fallback != null && fallback.getVisibility() == View.VISIBLE) {
                        fallback.requestFocus();
                        return;
                    }
                    fallback = activity.playerView.findViewById(R.id.exo_progress);
                    if (fallback != null) {
                        fallback.requestFocus();
                    }
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
