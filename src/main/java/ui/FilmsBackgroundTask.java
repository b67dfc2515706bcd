package ui;

import com.albevo.wave_iptv.FilmsActivity;

/** After the films screen's content was reset, reloads the groups and the shown category. */
public final class FilmsBackgroundTask implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public FilmsBackgroundTask(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        new app.ui.FilmsUiTask2(activity, 16).run();
        activity.runOnUiThread(activity::loadFilmsContent);
    }
}
