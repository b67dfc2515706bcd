package app.ui;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Shows, on the UI thread, the programme airing now on the live player's channel (looked up in the
 * background) in the info overlay, with the channel's name; a null programme shows "unavailable".
 */
public final class ProgramInfoTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final EPGEntity program;
    public final int kind;

    public ProgramInfoTask(VideoPlayerActivity_TV activity, EPGEntity program, int kind) {
        this.activity = activity;
        this.program = program;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.currentChannel != null) activity.bindChannelInfo(activity.currentChannel);
        activity.showOverlaySubtitle(program);
        activity.setInfoOverlayVisible(true);
    }
}
