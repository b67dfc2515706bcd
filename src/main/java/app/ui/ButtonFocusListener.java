package app.ui;

import android.view.View;

/**
 * The focus look of a dialog button of the live player (kinds 14 cancel, 15 OK): the focused button
 * grows slightly and comes to the front.
 */
public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final int kind;

    public ButtonFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.1f : 1f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(150L).start();
        if (hasFocus) view.bringToFront();
    }
}
