package ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * Second try at focusing the first row of the group visibility list, once the list has laid it
 * out.
 */
public final class RetryFocusTask implements Runnable {
    public final GroupVisibilityListFragment fragment;
    public final int kind;

    public RetryFocusTask(GroupVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        RecyclerView list = fragment.recyclerView;
        if (list == null || list.getLayoutManager() == null) {
            return;
        }
        View first = list.getLayoutManager().findViewByPosition(0);
        if (first != null && first.requestFocus()) {
            fragment.notifyFocusState(4);
        }
    }
}
