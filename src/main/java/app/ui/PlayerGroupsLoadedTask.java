package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;

/**
 * The live player's visible groups, read in the background, handed to the UI thread: the groups
 * column shows them with the found group selected, and that group's channels are loaded for
 * zapping.
 */
public final class PlayerGroupsLoadedTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final ArrayList<GroupEntity> groups;
    public final long groupId;
    public final int index;
    public final GroupEntity selectedGroup;
    public final AppDatabase database;

    public PlayerGroupsLoadedTask(VideoPlayerActivity_TV activity, ArrayList<GroupEntity> groups, long groupId, int index,
                                  GroupEntity selectedGroup, AppDatabase database) {
        this.activity = activity;
        this.groups = groups;
        this.groupId = groupId;
        this.index = index;
        this.selectedGroup = selectedGroup;
        this.database = database;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.groupsAdapter != null) {
            activity.groupsAdapter.submitList(new ArrayList<>(groups));
            if (index >= 0) activity.groupsAdapter.setSelectedPosition(index);
        }
        if (groupId != -1L) activity.loadChannelsForGroup(groupId);
    }
}
