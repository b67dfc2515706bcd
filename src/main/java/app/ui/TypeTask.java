package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.List;

/**
 * Opens the first visible group of a content type ("films" or "series"): the groups are listed
 * off the main thread and the first one is selected; with none, the screen says the playlist has
 * no group.
 */
public final class TypeTask implements Runnable {
    public final FilmsActivity activity;
    public final String type;
    public final int kind;

    public TypeTask(FilmsActivity activity, String type, int kind) {
        this.activity = activity;
        this.type = type;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.contentType = type;
        activity.executor.execute(() -> {
            List<GroupEntity> groups = activity.loadGroups(activity.database, type);
            activity.runOnUiThread(() -> {
                if (groups.isEmpty()) {
                    new FilmsUiTask2(activity, 3).run();
                    return;
                }
                GroupEntity first = groups.get(0);
                String name = first.getCustomName() != null ? first.getCustomName() : first.getOriginalName();
                activity.applyGroupFilter(first.getId(), name, type);
            });
        });
    }
}
