package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** Holds the player screen for the autoplay steps run by AutoplayRunnable. */
public final class AutoplayOwner {
    public final VideoPlayerActivity activity;

    public AutoplayOwner(VideoPlayerActivity activity) {
        this.activity = activity;
    }
}
