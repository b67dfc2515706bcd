package ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * D-pad on the group visibility buttons. Kind 0: the parental access button (down goes to the
 * "show/hide all" button, then to the list); kind 1: the "show/hide all" button (up goes back to
 * the parental button, down to the first row).
 */
public final class KeyHandler implements View.OnKeyListener {
    public final GroupVisibilityListFragment fragment;
    public final int kind;

    public KeyHandler(GroupVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        GroupVisibilityListFragment f = fragment;
        if (kind == 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View toggle = f.toggleVisibilityButton;
                if (toggle != null && toggle.getVisibility() == View.VISIBLE && toggle.isEnabled()
                        && toggle.requestFocus()) {
                    return true;
                }
                f.focusFirstItem();
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View parental = f.parentalAccessButton;
            if (parental != null && parental.getVisibility() == View.VISIBLE && parental.requestFocus()) {
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            f.focusFirstItem();
            return true;
        }
        return false;
    }
}
