package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** The VOD player whose control states are brought up to date (DispatchRunnable kind 13). */
public final class PlayerController {
    public final VideoPlayerActivity activity;

    public PlayerController(VideoPlayerActivity activity) {
        this.activity = activity;
    }
}
