/*
 * Decides what happens to a group once its lock state is known: a stale request is dropped, an
 * unlocked group is shown, and a locked one either prompts for a PIN or is shown as locked. The
 * token and group id keep an outdated answer from being applied. The store and range are saved,
 * and the allowed callback run, only on the open path, while the PIN dialog gets everything needed
 * to finish either path later.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import app.data.GroupCacheStore;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

public final class GroupUnlockRunnable implements Runnable {
    public final FilmsActivity activity;
    /**
     * Compared by isChangedSince with the group id; if the activity reports a change since this
     * token, run does nothing at all.
     */
    public final Long requestToken;
    public final GroupEntity group;
    public final boolean locked;
    public final GroupCacheStore progressSink;
    /**
     * rangeStart and rangeEnd are saved with the group id into the store on the unlocked path and
     * passed on to the PIN confirmation task.
     */
    public final long rangeStart;
    public final long rangeEnd;
    public final Runnable onAllowed;
    public final boolean promptUnlock;
    public final Runnable onDenied;

    public GroupUnlockRunnable(FilmsActivity filmsActivity, Long requestToken, GroupEntity groupEntity, boolean locked, GroupCacheStore store, long rangeStart, long rangeEnd, Runnable onAllowed, boolean promptUnlock, Runnable onDenied) {
        this.activity = filmsActivity;
        this.requestToken = requestToken;
        this.group = groupEntity;
        this.locked = locked;
        this.progressSink = store;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.onAllowed = onAllowed;
        this.promptUnlock = promptUnlock;
        this.onDenied = onDenied;
    }

    @Override
    public final void run() {
        DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
        FilmsActivity filmsActivity = this.activity;
        filmsActivity.getClass();
        GroupEntity groupEntity = this.group;
        if (filmsActivity.isChangedSince(this.requestToken, groupEntity.getId())) {
            return;
        }
        boolean isLocked = this.locked;
        GroupCacheStore store = this.progressSink;
        long start = this.rangeStart;
        long end = this.rangeEnd;
        Runnable allowed = this.onAllowed;
        // Unlocked path: the empty state is hidden and the range saved before onAllowed runs, so
        // the callback runs after the store is updated.
        if (!isLocked) {
            filmsActivity.hideEmptyState();
            store.save(start, end, groupEntity.getId());
            allowed.run();
            return;
        }
        Runnable denied = this.onDenied;
        if (this.promptUnlock) {
            // Confirming the PIN runs UnlockConfirmRunnable with the same token, group, store,
            // range and onAllowed; the other callback gets the token, group and onDenied. Neither
            // runs here, so the outcome waits on the dialog.
            com.bumptech.glide.ParentalPinDialogs.askForPin(filmsActivity, start, filmsActivity.getString(R.string.dialog_unlock_group_title, filmsActivity.groupDisplayName(groupEntity)), filmsActivity.getString(R.string.dialog_unlock_group_message), filmsActivity.getString(R.string.dialog_unlock_group_button), new UnlockConfirmRunnable(filmsActivity, this.requestToken, groupEntity, store, start, end, allowed), new androidx.fragment.app.g_2(7, filmsActivity, this.requestToken, groupEntity, denied), null);
        } else {
            // Locked without a prompt: the group is shown as locked and onDenied runs straight
            // away.
            filmsActivity.showLockedGroup(groupEntity);
            denied.run();
        }
    }
}
