package app.ui;

import android.util.Log;

/** Runs background work of the films screen; a failure is logged instead of ending the thread. */
public final class RunnableWrapper implements Runnable {
    public final Runnable action;
    public final int kind;

    public RunnableWrapper(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            action.run();
        } catch (RuntimeException e) {
            Log.e("FilmsActivity", "background task failed", e);
        }
    }
}
