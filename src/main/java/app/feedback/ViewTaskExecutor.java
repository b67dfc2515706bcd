package app.feedback;

import android.view.View;

/**
 * Runs a dialog's closing action on the thread of one of its views, then the action the dialog
 * was opened for (the parental PIN dialog: close it, then open what the PIN unlocks).
 */
public final class ViewTaskExecutor {
    public final Runnable onDone;

    public ViewTaskExecutor(Runnable onDone) {
        this.onDone = onDone;
    }

    public void execute(Runnable action, View view) {
        view.post(() -> {
            action.run();
            if (onDone != null) {
                onDone.run();
            }
        });
    }
}
