/*
 * Runnable that moves focus to a stored button when posted. Kind 0 requests focus only while the
 * button is shown on screen, so a hidden or detached button is left alone; any other kind requests
 * focus unconditionally.
 */
package app.customgroups;

import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity;

public final class ButtonFocusRunnable implements Runnable {
    public final int kind;
    public final MaterialButton button;

    public ButtonFocusRunnable(MaterialButton materialButton, int i) {
        this.kind = i;
        this.button = materialButton;
    }

    @Override
    public final void run() {
        View view = this.button;
        switch (kind) {
            case 0:
                int i = CustomGroupManagementActivity.defaultPosition;
                if (view.isShown()) {
                    view.requestFocus();
                    return;
                }
                return;
            default:
                view.requestFocus();
                return;
        }
    }
}
