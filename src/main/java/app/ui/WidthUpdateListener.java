/*
 * This is the per-frame listener of an integer width animation. Each frame it stores the value in
 * the caller's array, so code sharing that array can read the latest width, and then resizes the
 * view.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Applies an animated width to a view and records it in the shared one-element array. */
public final class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final int kind;
    public final int[] currentWidth;

    public WidthUpdateListener(View view, int kind, int[] currentWidth) {
        this.view = view;
        this.kind = kind;
        this.currentWidth = currentWidth;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values; a float animator would fail this cast with
        // ClassCastException.
        int width = (Integer) animation.getAnimatedValue();
        currentWidth[0] = width;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // With no layout params, the width is still recorded but the view is not resized.
        if (params != null) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
