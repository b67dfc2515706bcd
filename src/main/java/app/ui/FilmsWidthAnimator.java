/*
 * An update listener for an integer ValueAnimator that resizes FilmsActivity's left panel to each
 * animated width. Mode 1 only resizes the panel. Mode 0 and every other mode also shift the drawer
 * layout horizontally by the same number of pixels, so the two move together.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsWidthAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final FilmsActivity activity;

    public FilmsWidthAnimator(FilmsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        switch (mode) {
            case 0:
                FilmsActivity activity = this.activity;
                // The animator must produce Integer values, for example from ValueAnimator.ofInt,
                // because the animated value is cast to Integer.
                int width = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams params = activity.leftPanel.getLayoutParams();
                params.width = width;
                // Setting the layout params back is what requests a new layout; changing the width
                // field alone does not.
                activity.leftPanel.setLayoutParams(params);
                if (activity.drawerLayout != null) activity.drawerLayout.setTranslationX(width);
                break;
            case 1:
                FilmsActivity activity2 = this.activity;
                int width2 = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams params2 = activity2.leftPanel.getLayoutParams();
                params2.width = width2;
                activity2.leftPanel.setLayoutParams(params2);
                break;
            default:
                FilmsActivity activity3 = this.activity;
                int width3 = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams params3 = activity3.leftPanel.getLayoutParams();
                params3.width = width3;
                activity3.leftPanel.setLayoutParams(params3);
                if (activity3.drawerLayout != null) activity3.drawerLayout.setTranslationX(width3);
                break;
        }
    }
}
