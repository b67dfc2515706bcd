package app.ui;

import android.content.Context;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * After a film (kind 4) or series (kind 5) was added to or removed from the favourites: while the
 * favourites are shown they are reloaded, and the clear button follows.
 * Kinds 7 and 8: an update ended (UPDATE_COMPLETE through ProgressBroadcastReceiver); the general
 * (7) or configuration (8) settings page shows the result.
 * Kind 0 (on the list's executor): one channel of the channel visibility list was hidden or shown;
 * it is stored and announced. Kind 6: the "show/hide all groups" write failed; the button is released.
 */
public final class ImportCompleteRunnable implements Runnable {
    public final FilmsActivity activity;
    public final boolean favorite;
    public final Object item;
    public final int kind;
    public final Object owner;

    public ImportCompleteRunnable(FilmsActivity activity, boolean favorite, Object item, int kind) {
        this.activity = activity;
        this.favorite = favorite;
        this.item = item;
        this.kind = kind;
        this.owner = activity;
    }

    public ImportCompleteRunnable(ChannelVisibilityListFragment fragment, ChannelVisibilityItem channel, boolean hidden, int kind) {
        this.activity = null;
        this.owner = fragment;
        this.item = channel;
        this.favorite = hidden;
        this.kind = kind;
    }

    public ImportCompleteRunnable(GroupVisibilityListFragment fragment, Context context, boolean refocus, int kind) {
        this.activity = null;
        this.owner = fragment;
        this.item = context;
        this.favorite = refocus;
        this.kind = kind;
    }

    public ImportCompleteRunnable(ProgressBroadcastReceiver receiver, boolean success, String message, int kind) {
        this.activity = null;
        this.owner = receiver;
        this.item = message;
        this.favorite = success;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 7) {
            ((com.albevo.wave_iptv.PlaylistGeneralFragment) ((ProgressBroadcastReceiver) owner).target)
                    .onUpdateComplete(favorite, (String) item);
            return;
        }
        if (kind == 8) {
            ((com.albevo.wave_iptv.PlaylistSettingsFragment) ((ProgressBroadcastReceiver) owner).target)
                    .onUpdateComplete(favorite, (String) item);
            return;
        }
        if (kind == 0) {
            ChannelVisibilityListFragment fragment = (ChannelVisibilityListFragment) owner;
            ChannelVisibilityItem channel = (ChannelVisibilityItem) item;
            fragment.chaineTvDao.setVisible(fragment.profileId, fragment.playlistId, channel.channelId, !favorite);
            if (fragment.isAdded() && fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(fragment::notifyMetadataChanged);
            }
            return;
        }
        if (kind == 6) {
            GroupVisibilityListFragment fragment = (GroupVisibilityListFragment) owner;
            fragment.refreshToggleFocus(favorite);
            fragment.showMessage(fragment.getString(com.oscar.flix.R.string.toast_group_visibility_error));
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (activity.favoritesMode) {
            activity.showFavorites();
        }
        activity.updateClearButton();
    }
}
