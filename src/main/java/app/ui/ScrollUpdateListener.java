package app.ui;

import android.animation.ValueAnimator;

import com.albevo.wave_iptv.AutoScrollTextView;

/**
 * Moves an AutoScrollTextView along with its scroll animator: the animated value (0 to distance) is
 * added to the offset the animation started from, wrapped by the loop height in endless mode and
 * held at the distance otherwise.
 */
public final class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AutoScrollTextView view;
    public final float distance;

    public ScrollUpdateListener(AutoScrollTextView view, float distance) {
        this.view = view;
        this.distance = distance;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        view.lastAnimatedValue = value;
        float y = view.savedScrollYBeforeAnim + value;
        if (view.endlessTextMode && view.loopCycleHeightPx > 0f) {
            y = y % view.loopCycleHeightPx;
        } else if (y > distance) {
            y = distance;
        }
        view.scrollTo(0, Math.round(y));
    }
}
