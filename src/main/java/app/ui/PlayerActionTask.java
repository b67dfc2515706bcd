package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * A step of the live player on the UI thread, for the channel playing. Kind 4: its name and logo
 * are shown again in the info overlay. Kind 14: the info overlay is shown with them.
 */
public final class PlayerActionTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final int kind;

    public PlayerActionTask(VideoPlayerActivity_TV activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed() || activity.currentChannel == null) return;
        activity.bindChannelInfo(activity.currentChannel);
        if (kind == 14) {
            activity.setInfoOverlayVisible(true);
        }
    }
}
