package app.ui;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * The "show/hide all groups" write ended while the fragment had no activity. Kind 0: it succeeded
 * (the list is reloaded); kind 1: it failed. Either way the button is released.
 */
public final class GroupVisibilityUpdater implements Runnable {
    public final GroupVisibilityListFragment fragment;
    public final boolean refocus;
    public final int kind;

    public GroupVisibilityUpdater(GroupVisibilityListFragment fragment, boolean refocus, int kind) {
        this.fragment = fragment;
        this.refocus = refocus;
        this.kind = kind;
    }

    @Override
    public void run() {
        fragment.refreshToggleFocus(refocus);
        if (kind == 0) {
            fragment.refreshGroups();
        }
    }
}
