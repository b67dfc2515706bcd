package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

/** Reloads the groups shown in the films screen's drawer for the current content type. */
public final class GroupLoader implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public GroupLoader(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.executor != null && !activity.executor.isShutdown()) {
            activity.executor.execute(new FilmsUiTask2(activity, 25));
        }
    }
}
