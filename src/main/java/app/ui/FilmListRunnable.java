package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.HashMap;
import java.util.List;

/** Shows the loaded groups of the current content type in the films screen's drawer, with their counts. */
public final class FilmListRunnable implements Runnable {
    public final FilmsActivity activity;
    public final List groups;
    public final int kind;

    public FilmListRunnable(FilmsActivity activity, List groups, int kind) {
        this.activity = activity;
        this.groups = groups;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean series = "series".equalsIgnoreCase(FilmsActivity.normalizeTypeKey(activity.contentType));
        activity.updateGroupList(new HashMap(series ? AppCache.seriesGroupCounts : AppCache.filmGroupCounts), groups);
    }
}
