/*
 * Builds the intent for a series' detail screen on the calling thread, because the playlist lookup
 * goes to the database. Starting the screen is handed back to the main thread.
 */
package app.ui;

import android.content.Intent;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SerieEntity;

/**
 * Opens the details of a series: reads the playlist off the main thread (its server credentials
 * go along for "id" playlists), then starts SerieDetailsActivity for a result (request code 1).
 */
public final class SerieLoadTask implements Runnable {
    public final FilmsActivity activity;
    public final long playlistId;
    public final SerieEntity serie;
    public final long userId;

    public SerieLoadTask(FilmsActivity activity, long playlistId, SerieEntity serie, long userId) {
        this.activity = activity;
        this.playlistId = playlistId;
        this.serie = serie;
        this.userId = userId;
    }

    @Override
    public void run() {
        // This can be null. The intent then carries no server fields.
        PlaylistEntity playlist = activity.database.playlistDao().getPlaylistById(playlistId);
        Intent intent = new Intent(activity, SerieDetailsActivity.class);
        intent.putExtra("selected_serie", serie);
        intent.putExtra("serieId", serie.id);
        intent.putExtra("userId", userId);
        intent.putExtra("playlistId", playlistId);
        // Only a playlist of type "id" adds a server URL, username and password. Any other type,
        // or a missing playlist, leaves them out.
        if (playlist != null && "id".equals(playlist.getType())) {
            intent.putExtra("serverUrl", playlist.getServerUrl());
            intent.putExtra("username", playlist.getUsername());
            intent.putExtra("password", playlist.getPassword());
        }
        // startActivityForResult is posted to the UI thread, so the result comes back to
        // FilmsActivity.
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, 1));
    }
}
