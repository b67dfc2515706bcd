package app.data;

/**
 * Hands the outcome of a PIN save (1 saved, 0 not) to its callback on the main thread.
 */
public final class PinResultTask implements Runnable {
    public final androidx.fragment.app.g_2 callback;
    public final int result;

    public PinResultTask(androidx.fragment.app.g_2 callback, int result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.c(result == 1);
    }
}
