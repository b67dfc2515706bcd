package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** Mode 0 seeks to the resume position and plays; any other mode seeks back to it after an audio-delay bounce. */
public final class PlayerPositionTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final long position;
    public final int mode;

    public PlayerPositionTask(VideoPlayerActivity activity, long position, int mode) {
        this.activity = activity;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (activity.player == null) return;
        activity.player.seekTo(Math.max(0L, position));
        if (mode == 0) activity.player.setPlayWhenReady(true);
    }
}
