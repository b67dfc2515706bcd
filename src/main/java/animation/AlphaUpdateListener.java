package animation;

import android.animation.ValueAnimator;
import android.view.View;

/** Applies an animated alpha value to a group of views (kind 1: the menu labels). */
public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View[] views;
    public final int kind;

    public AlphaUpdateListener(View[] views, int kind) {
        this.views = views;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float alpha = (Float) animation.getAnimatedValue();
        for (View view : views) {
            if (view != null) {
                view.setAlpha(alpha);
            }
        }
    }
}
