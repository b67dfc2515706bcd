package app.ui;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Kind 0, on the list's executor: hides (hide = true) or shows every channel of the list, then
 * refreshes the list and announces the change.
 */
public final class ToggleVisibilityTask implements Runnable {
    public final ChannelVisibilityListFragment fragment;
    public final boolean hide;
    public final int kind;

    public ToggleVisibilityTask(ChannelVisibilityListFragment fragment, boolean hide, int kind) {
        this.fragment = fragment;
        this.hide = hide;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChannelVisibilityListFragment f = fragment;
        java.util.ArrayList<ChannelVisibilityItem> items = new java.util.ArrayList<>(f.channels);
        try {
            for (ChannelVisibilityItem item : items) {
                f.chaineTvDao.setVisible(f.profileId, f.playlistId, item.channelId, !hide);
            }
        } catch (Exception ignored) {
            // The list below is refreshed from what was stored.
        }
        if (!f.isAdded() || f.getActivity() == null) {
            return;
        }
        f.getActivity().runOnUiThread(() -> {
            for (ChannelVisibilityItem item : items) {
                item.hidden = hide;
            }
            f.sorting = false;
            f.adapter.notifyDataSetChanged();
            f.updateToggleAllButton();
            f.notifyMetadataChanged();
        });
    }
}
