/*
 * Handles a button of a channel list reset dialog. After dismissing the dialog, a reset mode that
 * has manage permission runs its database writes on the fragment's executor, then reloads the list
 * on the main thread. In a favorites group the resets act on each channel's favorite order instead
 * of the group-wide DAO calls.
 */
package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Buttons of the channel list's reset dialogs. Mode 0 resets the names, mode 2 the order; modes 1
 * and 3 cancel.
 */
public final class ChannelVisibilityClickListener implements DialogInterface.OnClickListener {
    public final ChannelVisibilityListFragment fragment;
    public final int mode;

    public ChannelVisibilityClickListener(ChannelVisibilityListFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChannelVisibilityListFragment f = fragment;
        dialog.dismiss();
        // Every button of the dialog reaches this method; the dialog is dismissed before this
        // check, so the cancel modes only close it.
        if (mode != 0 && mode != 2) {
            return;
        }
        if (!f.checkManagePermission()) {
            return;
        }
        boolean names = mode == 0;
        f.executor.execute(() -> {
            if (f.isFavoritesGroup) {
                // Favorites have no name reset here: only the order reset runs, writing -1 as the
                // order of every channel in the loaded list.
                if (!names) {
                    for (int i = 0; i < f.channels.size(); i++) {
                        f.favoriteDao.updateOrder(f.channels.get(i).channelId, -1, f.profileId, f.playlistId);
                    }
                }
            } else if (names) {
                f.chaineTvDao.resetNames(f.profileId, f.playlistId, f.groupId);
            } else {
                f.chaineTvDao.resetOrder(f.profileId, f.playlistId, f.groupId);
            }
            // The writes can finish after the fragment has left its activity; the reload is
            // skipped then.
            if (f.isAdded() && f.getActivity() != null) {
                f.getActivity().runOnUiThread(() -> {
                    f.notifyMetadataChanged();
                    f.loadChannels();
                });
            }
        });
    }
}
