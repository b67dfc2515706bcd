/*
 * Ends a side menu animation on the films screen. It shows or hides the labels to match the new
 * state, records whether the menu is expanded, then runs an optional follow-up.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.albevo.wave_iptv.FilmsActivity;

/** End of the side menu's expand or collapse: labels shown or hidden, then the follow-up runs. */
public final class MenuAnimatorListener extends AnimatorListenerAdapter {
    public final FilmsActivity activity;
    public final boolean visible;
    public final Runnable onEnd;
    public final int kind;

    public MenuAnimatorListener(FilmsActivity activity, boolean visible, Runnable onEnd, int kind) {
        this.activity = activity;
        this.visible = visible;
        this.onEnd = onEnd;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (visible) {
            activity.showMenuTexts();
        } else {
            activity.hideMenuTexts();
        }
        // menuExpanded changes only here, so while the animation runs it still holds the previous
        // state.
        activity.menuExpanded = visible;
        // The follow-up runs after the state is recorded, so it sees the menu in its final form.
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
