package app.util;

import android.view.View;

/**
 * Asks focus for a view again once the queued layout has run. The kind only tells the posting
 * sites apart.
 */
public final class DelayedFocusRunnable implements Runnable {
    public final View view;
    public final int kind;

    public DelayedFocusRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (view.getVisibility() == View.VISIBLE && !view.hasFocus()) {
            view.requestFocus();
        }
    }
}
