package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * D-pad keys on the films screen's buttons. Kinds 0 and 1 (the integrated menu's playlist and
 * groups buttons) go through the menu's key handling; on the toolbar (2 clear, 3 sort, 4 search)
 * down moves into the grid, and left from the search icon returns to the side menu.
 */
public final class KeyListener2 implements View.OnKeyListener {
    public final FilmsActivity activity;
    public final int kind;

    public KeyListener2(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (kind == 0 || kind == 1) {
            return activity.handleIntegratedMenuKey(keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            activity.requestListFocus();
            return true;
        }
        if (kind == 4 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View icon = activity.findContentMenuIcon();
            if (icon != null) {
                icon.requestFocus();
                return true;
            }
        }
        return false;
    }
}
