package app.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albevo.wave_iptv.GroupListFragment;
import com.oscar.flix.R;

/**
 * Result of a group rename (FavoritesLoadTask kind 1), on the main thread: the row shows the new
 * name and the homes are told, or the user is told it failed.
 */
public final class SearchUiUpdateTask implements Runnable {
    public final GroupListFragment fragment;
    public final boolean success;
    public final int position;
    public final String name;

    public SearchUiUpdateTask(GroupListFragment fragment, boolean success, int position, String name) {
        this.fragment = fragment;
        this.success = success;
        this.position = position;
        this.name = name;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        if (!success) {
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.toast_group_rename_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (position >= 0 && position < fragment.groups.size()) {
            fragment.groups.get(position).name = name;
            fragment.adapter.notifyItemChanged(position);
        }
        LocalBroadcastManager.getInstance(fragment.requireContext())
                .sendBroadcast(new Intent("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"));
    }
}
