package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * End of the menu collapse that follows choosing Films or Series in the side menu: unless a newer
 * choice came since, the screen switches to that content type, reopens its last group (or its
 * first visible one) and reloads the drawer's groups.
 */
public final class MenuAnimationEnd implements Runnable {
    public final FilmsActivity activity;
    public final String type;
    public final long startTime;

    public MenuAnimationEnd(FilmsActivity activity, String type, long startTime) {
        this.activity = activity;
        this.type = type;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        FilmsActivity a = activity;
        if (a.lastTransitionTime.get() != startTime || a.isFinishing()) {
            return;
        }
        a.isTransitioning = false;
        a.favoritesMode = false;
        a.historyMode = false;
        a.contentType = type;
        a.setFilterVisible(false);
        a.executor.execute(new FilmsUiTask2(a, 25));
        SharedPreferences prefs = a.getSharedPreferences("WaveIPTVPrefs", Context.MODE_PRIVATE);
        String lastGroup = a.readPreference(prefs, "lastGroup_" + type);
        long userId = a.countsStore.getUserId();
        long playlistId = a.countsStore.getPlaylistId();
        if (lastGroup != null) {
            a.executor.execute(new InitialLoadTask(a, type, userId, lastGroup, playlistId));
        } else {
            new TypeTask(a, type, 3).run();
        }
    }
}
