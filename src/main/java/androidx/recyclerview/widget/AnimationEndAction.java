package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Runs an action when an animation ends (kind 1: the fade-out half of the details pulse). */
public final class AnimationEndAction extends AnimatorListenerAdapter {
    public final Runnable action;
    public final int kind;

    public AnimationEndAction(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (action != null) {
            action.run();
        }
    }
}
