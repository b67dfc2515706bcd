/*
 * Starts an episode on the player activity. It shows the current date in the quality label and an
 * SxxEyy title in the status text, clears the activity's per-stream flags and current URL, then
 * plays the given stream URL. If a resume with a positive position is asked for, the seek is
 * handed to a PlayerPositionTask posted 500 ms later. Otherwise an ActivityAction with code 8 is
 * posted at once. Episode details are bound last, after playback has been started.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.Locale;

import androidx.media3.exoplayer.analytics.InlineHelpers;

public final class EpisodePlayRunnable implements Runnable {
    public final VideoPlayerActivity activity;
    public final EpisodeEntity episode;
    public final long startPosition;
    public final boolean resume;
    public final String streamUrl;
    public EpisodePlayRunnable(VideoPlayerActivity activity, EpisodeEntity episode, long startPosition, boolean resume, String streamUrl) {
        this.activity = activity;
        this.episode = episode;
        this.startPosition = startPosition;
        this.resume = resume;
        this.streamUrl = streamUrl;
    }
    @Override public final void run() {
        VideoPlayerActivity activity = this.activity; activity.qualityLabel.setText(activity.formatCurrentDate());
        activity.qualityLabel.setVisibility(View.VISIBLE); Locale locale = Locale.getDefault();
        Object[] episodeData = new Object[3]; EpisodeEntity episode = this.episode;
        int season = episode.seasonNumber; int episodeNumber = episode.episodeNumber;
        episodeData[0] = season; episodeData[1] = episodeNumber; episodeData[2] = episode.getTitle();
        // Season and episode are zero-padded to two digits. For example, season 3, episode 7 and
        // title "Pilot" give "S03E07: Pilot", and a number above 99 just widens the field.
        String title = String.format(locale, "S%02dE%02d: %s", episodeData);
        activity.statusText.setText(title); activity.statusText.setVisibility(View.VISIBLE); activity.updateEpisodeNavigation();
        long startPos = this.startPosition;
        InlineHelpers.logAppended(new StringBuilder("loadEpisodeAndPlay - StartPos Intent: ").append(startPos).append(", Resume Intent: "), this.resume, "VideoPlayerActivity");
        // These flags and the current URL are cleared before playUrl runs, so the new stream
        // starts from reset values rather than from what the previous episode left behind.
        activity.hasNextEpisode = false; activity.alternateUrlTried = false; activity.overlayShown = false;
        activity.hasPreviousEpisode = false; activity.audioFallbackActive = false; activity.codecErrorSeen = false;
        activity.controlsVisible2 = false; activity.currentUrl = null; Handler handler = activity.handler;
        // A resume needs both the resume flag and a start position above zero. A position of 0 or
        // below plays from the start even when resume is true, and in both branches playUrl runs
        // before anything is posted.
        if (!this.resume || startPos <= 0) { Log.d("VideoPlayerActivity", "Démarrage de la lecture depuis le début (ou pas de reprise demandée via Intent)");
            activity.playUrl(this.streamUrl); handler.post(new ActivityAction(activity, 8));
        } else { activity.playUrl(this.streamUrl); handler.postDelayed(new PlayerPositionTask(activity, startPos, 0), 500); }
        activity.bindEpisodeDetails();
}   }
