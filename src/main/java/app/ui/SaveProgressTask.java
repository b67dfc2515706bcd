package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Writes playback progress for the activity's current film. It uses the values captured at
 * construction, not the player's live state.
 */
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
            // Position and duration are separate writes. A failure between them keeps the new
            // position with the old duration, and nothing is reported.
            appDb.filmProgressDao().saveProgress(videoPlayerActivity.film.id, currentPosition);
            appDb.filmProgressDao().saveDuration(videoPlayerActivity.film.id, totalDuration);
            // The film is marked finished only when the in-memory film is not already watched.
            if (finished && !videoPlayerActivity.film.watched) {
                appDb.filmProgressDao().markFinished(videoPlayerActivity.film.id);
            }
            Log.d("VideoPlayerActivity", "Progression du film sauvegardée dans la base de données - FilmID=" + videoPlayerActivity.filmId + ", Progress=" + currentPosition + "/" + totalDuration);
        } catch (Exception e) {
        }
    }
}
