/*
 * Hides a TextView once its animation finishes. For kinds 0 and 1 the target, which must then be a
 * TextView, is set to GONE in onAnimationEnd. Other kinds do nothing, and neither do the start,
 * cancel and repeat callbacks.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.VerticalGridView;

public final class LeanbackAnimatorListener implements Animator.AnimatorListener {
    public final int kind;
    public final Object target;

    /**
     * Arguments come target first and kind second, the reverse of EpgAnimatorListener's
     * constructor.
     */
    public LeanbackAnimatorListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    private final void ignoreLabelCancel(Animator animator) {
    }

    private final void ignoreLabelRepeat(Animator animator) {
    }

    private final void ignoreLabelStart(Animator animator) {
    }

    private final void ignoreHintCancel(Animator animator) {
    }

    private final void ignoreHintRepeat(Animator animator) {
    }

    private final void ignoreHintStart(Animator animator) {
    }

    private final void ignoreControlsCancel(Animator animator) {
    }

    private final void ignoreControlsRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        int i = this.kind;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            // Kinds 0 and 1 set the TextView to GONE when the animation ends.
            case 0:
                ((TextView) this.target).setVisibility(View.GONE);
                return;
            case 1:
                ((TextView) this.target).setVisibility(View.GONE);
                return;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        int i = this.kind;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // Neither kind needs work at start. The view stays as it is until the end callback hides
        // it.
        switch (this.kind) {
            case 1:
                return;
            case 0:
                return;
        }
    }
}
