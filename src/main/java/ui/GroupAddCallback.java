package ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.function.Consumer;

import app.data.GroupCacheStore;
import app.ui.GroupUnlockRunnable;

/**
 * Lock state of a group the user opens in the films/series screen: hands it to
 * GroupUnlockRunnable, which shows the group, asks for the parental PIN, or shows it locked.
 */
public final class GroupAddCallback implements Consumer<Boolean> {
    public final FilmsActivity activity;
    public final Long requestToken;
    public final GroupEntity group;
    public final GroupCacheStore store;
    public final long userId;
    public final long playlistId;
    public final Runnable onSuccess;
    public final boolean promptUnlock;
    public final Runnable onFailure;

    public GroupAddCallback(FilmsActivity activity, Long requestToken, GroupEntity group, GroupCacheStore store,
                            long userId, long playlistId, Runnable onSuccess, boolean promptUnlock, Runnable onFailure) {
        this.activity = activity;
        this.requestToken = requestToken;
        this.group = group;
        this.store = store;
        this.userId = userId;
        this.playlistId = playlistId;
        this.onSuccess = onSuccess;
        this.promptUnlock = promptUnlock;
        this.onFailure = onFailure;
    }

    @Override
    public void accept(Boolean locked) {
        new GroupUnlockRunnable(activity, requestToken, group, locked != null && locked, store, userId, playlistId,
                onSuccess, promptUnlock, onFailure).run();
    }
}
