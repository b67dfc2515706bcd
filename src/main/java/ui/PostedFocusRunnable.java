package ui;

import android.view.View;

/** Gives focus to a view once pending layout has run. */
public final class PostedFocusRunnable implements Runnable {
    public final View view;
    public final int kind;

    public PostedFocusRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        view.requestFocus();
    }
}
