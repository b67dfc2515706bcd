// Library cases taken out of app/sheet/SheetPostHelper.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 3-9 ---
import android.view.View;

import androidx.activity.m_2;
import androidx.leanback.app.p_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;
// --- first commit, lines 28-33 ---

    public SheetPostHelper(SideSheetBehavior behavior) {
        this.kind = 0;
        this.owner = behavior;
        this.runnable = new m_2(this, 17);
    }
// --- first commit, lines 51-56 ---
    public SheetPostHelper(BottomSheetBehavior behavior) {
        this.kind = 2;
        this.owner = behavior;
        this.runnable = new p_2(this, 18);
    }

// --- first commit, lines 61-80 ---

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
// --- first commit, lines 82-100 ---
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
