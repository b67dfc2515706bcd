/*
 * Key listener for a pair of buttons that handles Back and the D-pad itself, acting on key-down
 * only. Kind 0 casts the target to a Dialog, dismisses it on Back, and moves focus between the two
 * buttons on left and right. Any other kind casts the target to a PremiumActionListener, reports a
 * refusal on Back, and keeps focus on a visible button.
 */
package app.customgroups;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.util.AppUtils;
import app.util.PremiumActionListener;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

import android.app.Dialog;

public final class ButtonKeyListener implements View.OnKeyListener {
    public final int kind;
    public final Object target;
    public final Button firstButton;
    public final Button secondButton;

    public ButtonKeyListener(Object target, Button firstButton, Button secondButton, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public final boolean onKey(View v, int i, KeyEvent keyEvent) {
        Object obj = this.target;
        // The locals cross the fields: the local firstButton holds the secondButton field, and the
        // local secondButton holds the firstButton field.
        Button firstButton = this.secondButton;
        Button secondButton = this.firstButton;
        switch (kind) {
            case 0 -> {
                int i2 = PremiumTrialPresentationActivity.defaultFlags;
                // Action 0 is ACTION_DOWN. The key codes are 4 for Back, 19 to 22 for the D-pad
                // arrows (21 left, 22 right), 23 for D-pad center and 66 for Enter.
                if (keyEvent.getAction() == 0) {
                    if (i == 4) {
                        ((Dialog) obj).dismiss();
                        return true;
                    }
                    // Right moves focus from the secondButton field to the firstButton field, and
                    // left moves it the other way; any other key returns false.
                    if (i != 21) {
                        if (i == 22 && firstButton.hasFocus()) {
                            secondButton.requestFocus();
                            return true;
                        }
                    } else if (secondButton.hasFocus()) {
                        firstButton.requestFocus();
                        return true;
                    }
                }
                return false;
            }
            default -> {
                if (keyEvent.getAction() == 0) {
                    if (i == 4) {
                        // The overlay is removed before the refusal is reported.
                        AppUtils.removePremiumOverlay();
                        ((PremiumActionListener) obj).onPremiumDenied();
                        return true;
                    }
                    // Center and Enter keys are left to the default handling
                    if (i == 23 || i == 66) {
                        return false;
                    }
                    if (i != 19 && i != 20 && i != 21 && i != 22) {
                        return true;
                    }
                    boolean visible = secondButton.getVisibility() == 0;
                    boolean visible2 = firstButton.getVisibility() == 0;
                    if (!visible && !visible2) {
                        return true;
                    }
                    // False is returned, leaving the arrow to normal focus search, only when a
                    // visible button already has focus. Otherwise focus goes to the firstButton
                    // field if it is visible, else to the secondButton field, and the arrow is
                    // consumed.
                    if (!visible || !secondButton.hasFocus()) {
                        if (!visible2 || !firstButton.hasFocus()) {
                            if (visible) {
                                secondButton.requestFocus();
                                return true;
                            }
                            if (visible2) {
                                firstButton.requestFocus();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }
}
