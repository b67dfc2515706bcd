package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

/**
 * Reopens the group saved at the last visit: looks it up by its original name for the saved type
 * off the main thread and selects it; when it no longer exists, the first visible group of the
 * type is taken instead.
 */
public final class InitialLoadTask implements Runnable {
    public final FilmsActivity activity;
    public final String type;
    public final long userId;
    public final String groupName;
    public final long playlistId;

    public InitialLoadTask(FilmsActivity activity, String type, long userId, String groupName, long playlistId) {
        this.activity = activity;
        this.type = type;
        this.userId = userId;
        this.groupName = groupName;
        this.playlistId = playlistId;
    }

    @Override
    public void run() {
        String typeKey = FilmsActivity.normalizeTypeKey(type);
        String dbType = "series".equals(typeKey) ? "SERIE" : "VOD";
        GroupEntity group = null;
        try {
            if (activity.getString(com.oscar.flix.R.string.vod_group_all).equals(groupName)) {
                group = activity.createAllGroup(playlistId, userId, dbType);
            } else {
                group = AppDatabase.getInstance(activity.getApplicationContext()).groupDao()
                        .findByOriginalNameAndType(playlistId, groupName, dbType);
            }
        } catch (Exception ignored) {
        }
        if (group == null) {
            activity.runOnUiThread(new TypeTask(activity, typeKey, 3));
            return;
        }
        final GroupEntity found = group;
        final String name = found.getCustomName() != null ? found.getCustomName() : found.getOriginalName();
        activity.runOnUiThread(() -> activity.applyGroupFilter(found.getId(), name, typeKey));
    }
}
