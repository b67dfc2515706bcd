/*
 * Reacts to LiveData changes only while the fragment is attached. A playlist change re-reads the
 * session's user id and reloads through loadChannels. A sort change relabels the sort button and
 * sorts the channels that are already loaded.
 */
package ui;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

import app.session.SessionManager2;

/**
 * Observers of the channel visibility list. Kind 0: the active playlist (the list is reloaded for
 * it); kind 1: the group's sort state (the list is sorted again).
 */
public final class ChannelVisibilityObserver implements Observer<Object> {
    public final ChannelVisibilityListFragment fragment;
    public final int kind;

    public ChannelVisibilityObserver(ChannelVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        ChannelVisibilityListFragment f = fragment;
        if (!f.isAdded()) {
            return;
        }
        if (kind == 0) {
            Long playlistId = (Long) value;
            // A null playlist id is stored as -1L.
            f.playlistId = playlistId != null ? playlistId : -1L;
            f.profileId = SessionManager2.getInstance(f.requireContext()).getUserId();
            f.loadChannels();
            return;
        }
        FilterState state = (FilterState) value;
        FilterState current = state != null ? state : FilterState.NONE;
        if (f.alphaSortButton != null) {
            // ALPHA_ASC maps to the Z–A label, ALPHA_DESC maps to the original-order label, and
            // NONE or any other state maps to the A–Z label.
            f.alphaSortButton.setText(current == FilterState.ALPHA_ASC ? com.oscar.flix.R.string.button_channel_sort_alpha_za
                    : current == FilterState.ALPHA_DESC ? com.oscar.flix.R.string.button_channel_sort_original
                    : com.oscar.flix.R.string.button_channel_sort_alpha_az);
        }
        // With no channels loaded yet, the sort is skipped; ChannelLoadRunnable applies the stored
        // state once the list arrives.
        if (!f.channels.isEmpty()) {
            f.sortChannels(current, true);
        }
    }
}
