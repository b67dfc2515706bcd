/*
 * Runnable that writes the player's current position and duration for its film, user and playlist
 * as a progress row. When playback finished, it also marks the film watched, both on the in-memory
 * film and in the film table. Failures are logged and swallowed, so callers never see an
 * exception.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

public final class SaveProgressTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final long position;
    public final long duration;
    public final boolean finished;

    public SaveProgressTask(VideoPlayerActivity videoPlayerActivity, long currentPosition, long totalDuration, boolean finished) {
        this.activity = videoPlayerActivity;
        this.position = currentPosition;
        this.duration = totalDuration;
        this.finished = finished;
    }

    @Override
    public final void run() {
        long currentPosition = this.position;
        long totalDuration = this.duration;
        boolean finished = this.finished;
        String[] strArr = VideoPlayerActivity.forcedSubtitleKeywords;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        try {
            AppDatabase appDb = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext());
            // One row per film, user and playlist: position, duration and the watched flag,
            // which stays set once the film was watched (films.is_watched, read back as film.watched).
            FilmProgressEntity progress = new FilmProgressEntity();
            progress.filmId = videoPlayerActivity.film.id;
            progress.userId = videoPlayerActivity.userId;
            progress.playlistId = videoPlayerActivity.playlistId;
            progress.progress = currentPosition;
            progress.duration = totalDuration;
            // The flag is never cleared here: finished=false with film.watched already true still
            // stores true, so a rewatch that stops early keeps it.
            progress.isWatched = finished || videoPlayerActivity.film.watched;
            // Wall-clock milliseconds at save time, not a position inside the film.
            progress.lastWatchedDate = System.currentTimeMillis();
            appDb.filmProgressDao().save(progress);
            // The progress row is saved before the watched mark, so if markFilmWatched fails the
            // position is still stored, though the in-memory flag is already set.
            if (finished) {
                videoPlayerActivity.film.watched = true;
                appDb.filmDao().markFilmWatched(videoPlayerActivity.film.id, videoPlayerActivity.playlistId);
            }
            Log.d("VideoPlayerActivity", "Progression du film sauvegardée dans la base de données - FilmID=" + videoPlayerActivity.filmId + ", Progress=" + currentPosition + "/" + totalDuration);
        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "Erreur lors de la sauvegarde de la progression du film", e);
        }
    }
}
