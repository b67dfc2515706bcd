package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.data.GroupCacheStore;

/**
 * The right parental PIN was entered for a locked group: unless a newer group was asked for
 * meanwhile, the group stays open for this session and is shown.
 */
public final class UnlockConfirmRunnable implements Runnable {
    public final FilmsActivity activity;
    public final Long requestToken;
    public final GroupEntity group;
    public final GroupCacheStore store;
    public final long userId;
    public final long playlistId;
    public final Runnable onAllowed;

    public UnlockConfirmRunnable(FilmsActivity activity, Long requestToken, GroupEntity group, GroupCacheStore store,
                                 long userId, long playlistId, Runnable onAllowed) {
        this.activity = activity;
        this.requestToken = requestToken;
        this.group = group;
        this.store = store;
        this.userId = userId;
        this.playlistId = playlistId;
        this.onAllowed = onAllowed;
    }

    @Override
    public void run() {
        if (activity.isChangedSince(requestToken, group.getId())) {
            return;
        }
        store.save(userId, playlistId, group.getId());
        activity.showRecyclerView();
        onAllowed.run();
    }
}
