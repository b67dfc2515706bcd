package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

/** Next attempt of focusing a grid position, counting the attempts (the screen stops after five). */
public final class FocusRetryTask implements Runnable {
    public final int position;
    public final int retryCount;
    public final int kind;
    public final FilmsActivity activity;

    public FocusRetryTask(int position, int retryCount, int kind, FilmsActivity activity) {
        this.position = position;
        this.retryCount = retryCount;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.focusItemAt(position, retryCount + 1);
        }
    }
}
