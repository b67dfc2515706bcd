package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import callback.SimpleCallback;

/**
 * The live player's buffering spinner. When the player's controls are shown over it, it is brought
 * back in front of them so it stays visible.
 */
public final class PlayerLoadingView extends ProgressBar implements SimpleCallback {
    public PlayerLoadingView(Context context) {
        super(context);
    }

    public PlayerLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onControlsShown() {
        bringToFront();
    }
}
