package androidx.media3.exoplayer.source.preload;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;

/**
 * Kind 3: loads, off the main thread, the user's custom groups for films ("VOD") and series
 * ("SERIE") into the films screen's cache, which the "add to group" picker offers.
 */
public final class i_2 implements Runnable {
    public final int kind;
    public final long userId;
    public final long playlistId;
    public final FilmsActivity activity;

    public i_2(int kind, long userId, long playlistId, FilmsActivity activity) {
        this.kind = kind;
        this.userId = userId;
        this.playlistId = playlistId;
        this.activity = activity;
    }

    @Override
    public void run() {
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        java.util.List films = db.groupDao().listCustomByUserPlaylistType(userId, playlistId, "VOD");
        java.util.List series = db.groupDao().listCustomByUserPlaylistType(userId, playlistId, "SERIE");
        synchronized (activity.favoriteCache) {
            activity.favoriteCache.put("VOD", films);
            activity.favoriteCache.put("SERIE", series);
        }
    }
}
