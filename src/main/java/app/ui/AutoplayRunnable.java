/*
 * Runs one of two playback follow-ups on the video player activity held by an AutoplayOwner,
 * chosen by the action code given at construction: action 0 handles the end of an episode and
 * recovers if that fails, and any other action marks the episode watched.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class AutoplayRunnable implements Runnable {
    public final int action;
    public final AutoplayOwner owner;

    /**
     * The int picks the branch in run: 0 for episode-end handling, any other value for marking the
     * episode watched.
     */
    public AutoplayRunnable(AutoplayOwner autoplayOwner, int i) {
        this.action = i;
        this.owner = autoplayOwner;
    }

    @Override
    public final void run() {
        AutoplayOwner autoplayOwner = this.owner;
        switch (this.action) {
            case 0: {
                VideoPlayerActivity videoPlayerActivity = autoplayOwner.activity;
                try {
                    String[] labels = VideoPlayerActivity.TRACK_LABELS;
                    videoPlayerActivity.handleEpisodeEnded();
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "Erreur lors du handleEpisodeEnded depuis autoplayListener", e);
                    // If handleEpisodeEnded throws, the exception is logged and the three autoplay
                    // fields go back to false, 0 and false, so the activity is not left flagged as
                    // mid-autoplay.
                    videoPlayerActivity.autoplayInProgress = false;
                    videoPlayerActivity.autoplayStartMs = 0L;
                    videoPlayerActivity.autoplayPending = false;
                }
                break;
            }
            default: {
                autoplayOwner.getClass();
                String[] labels = VideoPlayerActivity.TRACK_LABELS;
                // Unlike action 0, this call has no try block, so an exception here propagates out
                // of run.
                autoplayOwner.activity.markEpisodeWatched();
                break;
            }
        }
    }
}
