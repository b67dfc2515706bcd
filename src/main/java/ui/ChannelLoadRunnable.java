/*
 * Reads channel rows on a background thread and turns each row into a ChannelVisibilityItem that
 * holds its list index and its position in import order. It then replaces the fragment's channel
 * list on the UI thread. The DAO queries read the fragment's profileId, playlistId and groupId
 * directly, so these must be set before the task runs. The UI step clears hasCustomOrder,
 * refreshes the adapter and buttons, and sorts again only when the group has a stored state other
 * than NONE.
 */
package ui;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.ChannelVisibilityItem;

/**
 * Kind 1, on the list's executor: loads the group's channels (hidden ones too) or the favourite
 * channels in the user's order, then shows them and applies the group's sort state.
 */
public final class ChannelLoadRunnable implements Runnable {
    public final ChannelVisibilityListFragment fragment;
    public final boolean favorites;
    public final int kind;

    public ChannelLoadRunnable(ChannelVisibilityListFragment fragment, boolean favorites, int kind) {
        this.fragment = fragment;
        this.favorites = favorites;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChannelVisibilityListFragment f = fragment;
        List<ChaineTVEntity> rows = favorites
                ? f.favoriteDao.getFavoriteChannels(f.profileId, f.playlistId)
                : f.chaineTvDao.listGroupChannels(f.profileId, f.playlistId, f.groupId);
        // Provider order: the imported order (originalOrder), then the list's own order.
        List<ChaineTVEntity> byOriginal = new ArrayList<>(rows);
        // Rows without a sortKey count as -1 and come first; List.sort is stable, so rows with
        // equal keys keep their list order.
        byOriginal.sort((a, b) -> Integer.compare(a.sortKey != null ? a.sortKey : -1, b.sortKey != null ? b.sortKey : -1));
        ArrayList<ChannelVisibilityItem> loaded = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            ChaineTVEntity row = rows.get(i);
            // A non-empty title is shown in place of name and marks the item as renamed.
            boolean renamed = row.title != null && !row.title.isEmpty();
            ChannelVisibilityItem item = new ChannelVisibilityItem(row.channelId, row.channelId,
                    renamed ? row.title : row.name, row.hidden, renamed, i, null);
            // indexOf uses the entity's equals. For example, rows a, b, c with sortKeys 2, null, 1
            // sort as b, c, a, so originalPosition is 2, 0, 1.
            item.originalPosition = byOriginal.indexOf(row);
            loaded.add(item);
        }
        // The query can finish after the fragment has been detached; in that case the results are
        // dropped and nothing is posted.
        if (!f.isAdded() || f.getActivity() == null) {
            return;
        }
        f.getActivity().runOnUiThread(() -> {
            f.channels.clear();
            f.channels.addAll(loaded);
            // The freshly loaded list is in stored order, so hasCustomOrder starts out false.
            f.hasCustomOrder = false;
            f.adapter.notifyDataSetChanged();
            f.updateToggleAllButton();
            f.updateButtonVisibility();
            FilterState state = f.sortViewModel != null ? f.sortViewModel.getSortState(f.groupId).getValue() : null;
            if (state != null && state != FilterState.NONE) {
                // Passes false, while the sort-state observer passes true for the same call.
                f.sortChannels(state, false);
            }
        });
    }
}
