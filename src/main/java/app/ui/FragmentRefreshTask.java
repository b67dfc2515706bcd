package app.ui;

import com.albevo.wave_iptv.GroupManagementFragment;

/**
 * Kind 1: the group management screen shows its current tab again (a setting that changes the
 * group lists changed).
 */
public final class FragmentRefreshTask implements Runnable {
    public final GroupManagementFragment fragment;
    public final int kind;

    public FragmentRefreshTask(GroupManagementFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (fragment.isAdded() && fragment.tabAdapter != null) {
            fragment.selectTab(fragment.tabAdapter.selectedPosition);
        }
    }
}
