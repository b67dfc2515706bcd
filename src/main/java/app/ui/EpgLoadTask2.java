package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The live player's group, read in the background, shown on the UI thread: its name (the custom
 * one when set) goes with the channel's title in the info overlay, and the pending group load ends
 * when this is the latest one asked for.
 */
public final class EpgLoadTask2 implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final long groupId;
    public final String groupName;
    public final boolean isCustom;

    public EpgLoadTask2(VideoPlayerActivity_TV activity, long groupId, String groupName, boolean isCustom) {
        this.activity = activity;
        this.groupId = groupId;
        this.groupName = groupName;
        this.isCustom = isCustom;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.lastRequestedGroupId == groupId) activity.groupLoadPending = false;
        activity.currentGroupKey = groupName;
        if (activity.currentChannel != null) activity.bindChannelInfo(activity.currentChannel);
    }
}
