package app.ui;

import android.view.View;

/**
 * Focus highlight shared by lists and buttons: the focused view grows slightly and comes to the
 * front; it returns to its size when focus leaves. kind names the caller.
 */
public final class FocusStyler implements View.OnFocusChangeListener {
    public final int kind;

    public FocusStyler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.06f : 1f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(120L).start();
        if (hasFocus) view.bringToFront();
    }
}
