package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.function.Supplier;

/** Looks up, off the main thread, the id of the group of the active playlist that has this name. */
public final class CountsSupplier implements Supplier<Long> {
    public final FilmsActivity activity;
    public final String groupName;
    public final int kind;

    public CountsSupplier(FilmsActivity activity, String groupName, int kind) {
        this.activity = activity;
        this.groupName = groupName;
        this.kind = kind;
    }

    @Override
    public Long get() {
        GroupEntity group = AppDatabase.getInstance(activity.getApplicationContext()).groupDao()
                .findByPlaylistAndName(activity.countsStore.getPlaylistId(), groupName);
        return group != null ? group.getId() : null;
    }
}
