/*
 * Holds an owner, a runnable slot, a pending state and a posted flag, with kind telling which
 * constructor filled them.
 */
package app.sheet;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

import app.ui.EntryState;

/**
 * The constructor sets kind.
 */
public final class SheetPostHelper {
    public final Object owner;
    public final Object runnable;
    public int pendingState;
    public boolean posted;
    public final int kind;

    public SheetPostHelper(String targetName, String groupName, int state, boolean posted) {
        // Kind 3 stores two strings: targetName goes in runnable and groupName in owner.
        this.kind = 3;
        this.posted = posted;
        this.runnable = targetName;
        this.owner = groupName;
        this.pendingState = state;
    }

    public SheetPostHelper(GroupVisibilityListFragment fragment, EntryState acceptHandler, boolean posted, int pendingState) {
        this.kind = 1;
        this.owner = fragment;
        this.runnable = acceptHandler;
        this.posted = posted;
        this.pendingState = pendingState;
    }

    public static SheetPostHelper fromName(String name) {
        // Gives a kind-3 helper with no target, the name as owner, state 3 and posted false.
        return new SheetPostHelper(null, name, 3, false);
    }
}
