/*
 * Applies a film whose stream address has been resolved: the film waiting in currentFilm becomes
 * the one playing, its start point is set, then playback starts and the details are bound.
 */
package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** Starts the film's stream on the UI thread, at startPosition when resuming. */
public final class PlaybackStartTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final boolean fromResume;
    public final long startPosition;
    public final String streamUrl;
    public final long durationMs;

    public PlaybackStartTask(VideoPlayerActivity activity, boolean fromResume, long startPosition, String streamUrl, long durationMs) {
        this.activity = activity;
        this.fromResume = fromResume;
        this.startPosition = startPosition;
        this.streamUrl = streamUrl;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        // A closing activity gets no new playback.
        if (activity.isFinishing()) return;
        activity.film = activity.currentFilm;
        // Any start other than a resume with a positive position plays from 0.
        activity.resumePositionMs = fromResume && startPosition > 0L ? startPosition : 0L;
        activity.playUrl(streamUrl);
        activity.bindFilmDetails();
    }
}
