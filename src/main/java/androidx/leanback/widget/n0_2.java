/*
 * Hides a view when an animation ends. For kind 6, target must be a View; any other kind does
 * nothing.
 */
package androidx.leanback.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** End of a fade: kind 6 hides the faded menu label. */
public final class n0_2 extends AnimatorListenerAdapter {
    public final Object target;
    public final int kind;

    public n0_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (kind == 6) {
            ((View) target).setVisibility(View.GONE);
        }
    }
}
