package app.ui;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Deferred work of the live player for one channel. Kind 2 records the channel in the history if
 * it is still the one playing once the watch threshold has passed. Kind 4 loads the programmes of
 * the channel focused in the navigator, after the debounce of rapid moves.
 */
public final class ChannelSwitchTask3 implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final ChaineTVEntity channel;
    public final int kind;

    public ChannelSwitchTask3(VideoPlayerActivity_TV activity, ChaineTVEntity channel, int kind) {
        this.activity = activity;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed() || channel == null) return;
        switch (kind) {
            case 2:
                if (activity.currentChannel != null && activity.currentChannel.channelId == channel.channelId && activity.dialogHelper != null) {
                    activity.dialogHelper.addToHistory(channel);
                }
                return;
            default:
                if (activity.focusedChannel == channel) {
                    activity.loadProgramsForDate(channel, activity.selectedDate);
                }
        }
    }
}
