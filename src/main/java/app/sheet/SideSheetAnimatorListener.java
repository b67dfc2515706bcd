/*
 * Animator listener that, on each frame, passes the animated fraction, startMargin and 0 to
 * b7.a_2.c. It then gives the result as distance to the sheet's helper V, together with the stored
 * layout params.
 */
package app.sheet;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

import sd.l_2;

public final class SideSheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final SideSheetBehavior sheet;
    public final ViewGroup.MarginLayoutParams params;
    public final int startMargin;
    public final View view;

    public SideSheetAnimatorListener(
            SideSheetBehavior sheet, ViewGroup.MarginLayoutParams params, int startMargin, View contentView) {
        this.sheet = sheet;
        this.params = params;
        this.startMargin = startMargin;
        this.view = contentView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        l_2 offsetHelper = this.sheet.a;
        int distance = b7.a_2.c(animation.getAnimatedFraction(), this.startMargin, 0);
        offsetHelper.V(this.params, distance);
        // Margin changes take effect only on the next layout pass, so requestLayout runs after
        // every update.
        this.view.requestLayout();
    }
}
