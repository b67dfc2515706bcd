package app.ui;

/**
 * Wraps a runnable posted with a delay, so that the screen can remove exactly that post again
 * (a newer focus move cancels the older poster load).
 */
public final class DelayedRunnable implements Runnable {
    public final Runnable action;
    public final int kind;

    public DelayedRunnable(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        action.run();
    }
}
