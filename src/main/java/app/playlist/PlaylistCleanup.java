package app.playlist;

import android.content.Context;

import com.albevo.wave_iptv.AppDatabase;

/** Removes what a deleted playlist brought in: its films and its series. */
public final class PlaylistCleanup {
    public final Context context;

    public PlaylistCleanup(Context context) {
        this.context = context.getApplicationContext();
    }

    public void cleanUpPlaylist(long userId, long playlistId) {
        AppDatabase database = AppDatabase.getInstance(context);
        database.filmDao().deleteByPlaylist(userId, playlistId);
        database.serieDao().deleteByPlaylist(userId, playlistId);
    }
}
