/*
 * Runs one focus step on a pair of buttons, chosen by kind, and is meant to be posted with a delay
 * on a view. Kinds 0 and 1 form a two-step chain used by the trial exit dialog: kind 0 focuses the
 * primary button and posts kind 1, which 100 ms later refocuses the primary only if neither button
 * holds focus. Kinds 2, 3 and any other value focus whichever button is visible, primary first,
 * and then hand off to DelayedFocusRunnable with a different kind in each case.
 */
package app.customgroups;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

import app.util.AppUtils;
import app.util.DelayedFocusRunnable;

public final class TrialFocusRunnable implements Runnable {
    // Selects which focus step this runnable performs.
    public final int kind;
    public final Button primary;
    public final Button secondary;

    public TrialFocusRunnable(Button primary, Button secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        final Button secondaryBtn = this.secondary;
        final Button primaryBtn = this.primary;
        final int kind = this.kind;
        switch (kind) {
            case 0:
                int flags = PremiumTrialPresentationActivity.defaultFlags;
                primaryBtn.requestFocus();
                // The follow-up pass re-requests focus in case neither button held it after this
                // first request.
                primaryBtn.postDelayed(new TrialFocusRunnable(primaryBtn, secondaryBtn, 1), 100L);
                return;
            case 1:
                int flags2 = PremiumTrialPresentationActivity.defaultFlags;
                // Does nothing when either button already has focus, so a move to the secondary
                // button is not undone.
                if (primaryBtn.hasFocus() || secondaryBtn.hasFocus()) {
                    return;
                }
                primaryBtn.requestFocus();
                Log.d("TrialDialog", "Focus forcé sur btnStay");
                return;
            case 2:
                // Kind 2 acts only when AppUtils.isTvMode is set; otherwise nothing is focused.
                if (AppUtils.isTvMode) {
                    // The primary wins when it is VISIBLE. The secondary is used only when the
                    // primary is invisible or gone, and when neither is visible nothing happens.
                    if (primaryBtn.getVisibility() == View.VISIBLE) {
                        primaryBtn.requestFocus();
                        primaryBtn.postDelayed(new DelayedFocusRunnable(primaryBtn, 2), 100L);
                        return;
                    } else {
                        if (secondaryBtn.getVisibility() == View.VISIBLE) {
                            secondaryBtn.requestFocus();
                            secondaryBtn.postDelayed(new DelayedFocusRunnable(secondaryBtn, 3), 100L);
                            return;
                        }
                        return;
                    }
                }
                return;
            // Same visibility fallback as kind 2 but without the TV-mode check. Each case passes
            // its own kinds to DelayedFocusRunnable: 2/3 for kind 2, 4/5 here, 0/1 below.
            case 3:
                if (primaryBtn.getVisibility() == View.VISIBLE) {
                    primaryBtn.requestFocus();
                    primaryBtn.postDelayed(new DelayedFocusRunnable(primaryBtn, 4), 100L);
                    return;
                } else {
                    if (secondaryBtn.getVisibility() == View.VISIBLE) {
                        secondaryBtn.requestFocus();
                        secondaryBtn.postDelayed(new DelayedFocusRunnable(secondaryBtn, 5), 100L);
                        return;
                    }
                    return;
                }
            // Any kind other than 0 to 3 lands here.
            default:
                if (primaryBtn.getVisibility() == View.VISIBLE) {
                    primaryBtn.requestFocus();
                    primaryBtn.postDelayed(new DelayedFocusRunnable(primaryBtn, 0), 100L);
                    return;
                } else {
                    if (secondaryBtn.getVisibility() == View.VISIBLE) {
                        secondaryBtn.requestFocus();
                        secondaryBtn.postDelayed(new DelayedFocusRunnable(secondaryBtn, 1), 100L);
                        return;
                    }
                    return;
                }
        }
    }
}
