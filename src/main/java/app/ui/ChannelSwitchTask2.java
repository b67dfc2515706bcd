/*
 * A Runnable that switches the TV player to a channel the caller has already chosen. The mode only
 * picks which log line is written before switchToChannel is called.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.List;

/**
 * Bascule vers une chaîne donnée : mode 0 pour la chaîne suivante, sinon la précédente.
 */
public final class ChannelSwitchTask2 implements Runnable {
    /**
     * Target channel, resolved by the caller before the task is posted.
     */
    public final ChaineTVEntity channel;

    public final int mode;
    public final List channels;
    /**
     * Index within channels, used here only in the log line together with the list size.
     */
    public final int index;
    public final VideoPlayerActivity_TV tvActivity;

    public ChannelSwitchTask2(VideoPlayerActivity_TV activity, int index, List channels, ChaineTVEntity channel, int mode) {
        this.mode = mode;
        this.tvActivity = activity;
        this.index = index;
        this.channels = channels;
        this.channel = channel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VideoPlayerActivity_TV activity = this.tvActivity;
                int activityIndex = activity.index;
                List channels = this.channels;
                Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Changement vers chaîne suivante - Groupe: " + this.tvActivity.currentGroupKey2 + ", Index: " + this.index + "/" + this.channels.size());
                // Both branches end in the same switch call, so only the log message tells next
                // and previous apart.
                this.tvActivity.switchToChannel(this.channel);
                return;
            default:
                VideoPlayerActivity_TV activity2 = this.tvActivity;
                int activityIndex2 = activity2.index;
                List channels2 = this.channels;
                Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Changement vers chaîne précédente - Groupe: " + this.tvActivity.currentGroupKey2 + ", Index: " + this.index + "/" + this.channels.size());
                this.tvActivity.switchToChannel(this.channel);
                return;
        }
    }
}
