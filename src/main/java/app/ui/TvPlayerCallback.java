package app.ui;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The live player's channel info action (kind 14), run in the background: the programme airing
 * now on the channel playing is looked up, then shown in the info overlay.
 */
public final class TvPlayerCallback implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final int kind;

    public TvPlayerCallback(VideoPlayerActivity_TV activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.currentChannel == null) return;
        EPGEntity program = activity.findCurrentProgram(activity.currentChannel);
        activity.runOnUiThread(new ProgramInfoTask(activity, program, 0));
    }
}
