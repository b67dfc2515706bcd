package app.ui;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * Kind 7: parental access of the group visibility list was granted (PIN entered or just created):
 * group locks can now be changed.
 */
public final class PinDialogCallback implements Runnable {
    public final GroupVisibilityListFragment fragment;
    public final int kind;

    public PinDialogCallback(GroupVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        fragment.parentalUnlocked = true;
        fragment.updateParentalButton();
        fragment.refreshList();
    }
}
