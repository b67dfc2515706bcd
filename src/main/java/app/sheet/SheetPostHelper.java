package app.sheet;

import android.view.View;

import androidx.activity.m_2;
import androidx.leanback.app.p_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.albevo.wave_iptv.GroupVisibilityListFragment;

import app.ui.EntryState;

import java.util.WeakHashMap;

import v0.t0_2;

/**
 * The constructor sets kind. postState handles kind 0 as a side sheet and every other kind as a
 * bottom sheet.
 */
public final class SheetPostHelper {
    public final Object owner;
    public final Object runnable;
    public int pendingState;
    public boolean posted;
    public final int kind;

    public SheetPostHelper(SideSheetBehavior behavior) {
        this.kind = 0;
        this.owner = behavior;
        this.runnable = new m_2(this, 17);
    }

    public SheetPostHelper(String targetName, String groupName, int state, boolean posted) {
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

    public SheetPostHelper(BottomSheetBehavior behavior) {
        this.kind = 2;
        this.owner = behavior;
        this.runnable = new p_2(this, 18);
    }

    public static SheetPostHelper fromName(String name) {
        // Creates a helper with kind 3, no target name, state 3 and posted false.
        return new SheetPostHelper(null, name, 3, false);
    }

    public void postState(int state) {
        Object feedbackRunnable = this.runnable;
        Object behaviorObj = this.owner;
        switch (this.kind) {
            case 0:
                SideSheetBehavior sideBehavior = (SideSheetBehavior) behaviorObj;
                // Does nothing while s is null or holds null, so the requested state is not kept.
                if (sideBehavior.s != null && sideBehavior.s.get() != null) {
                    // Every call overwrites pendingState, so repeated calls before the callback
                    // runs leave only the last state.
                    this.pendingState = state;
                    // posted prevents the same callback from being queued again while one is
                    // pending.
                    if (!this.posted) {
                        View sheetView = (View) sideBehavior.s.get();
                        m_2 callback = (m_2) feedbackRunnable;
                        WeakHashMap map = t0_2.a;
                        sheetView.postOnAnimation(callback);
                        this.posted = true;
                    }
                }
                break;
            default:
                BottomSheetBehavior bottomBehavior = (BottomSheetBehavior) behaviorObj;
                // Same rule as the side-sheet branch, using X.
                if (bottomBehavior.X != null && bottomBehavior.X.get() != null) {
                    this.pendingState = state;
                    if (!this.posted) {
                        View sheetView = (View) bottomBehavior.X.get();
                        p_2 callback = (p_2) feedbackRunnable;
                        WeakHashMap map = t0_2.a;
                        sheetView.postOnAnimation(callback);
                        this.posted = true;
                    }
                }
                break;
        }
    }
}
