/*
 * Reads the active playlist's name on a worker thread and posts it to the drawer label on the main
 * thread.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

/** Reads the active playlist off the main thread and shows its name in the drawer's label. */
public final class CounterTask implements Runnable {
    public final FilmsActivity activity;
    public final long userId;
    public final int kind;

    public CounterTask(FilmsActivity activity, long userId, int kind) {
        this.activity = activity;
        this.userId = userId;
        this.kind = kind;
    }

    @Override
    public void run() {
        PlaylistEntity playlist = null;
        try {
            // A failed read is swallowed; the label then gets an empty name, the same as when the
            // playlist is missing.
            playlist = activity.database.playlistDao().getPlaylistById(activity.countsStore.getPlaylistId());
        } catch (Exception ignored) {
        }
        final String name = playlist != null ? playlist.getName() : "";
        activity.runOnUiThread(() -> {
            // The label may not exist when this runs, so it is checked before its text is set.
            if (activity.activePlaylistLabel != null) {
                activity.activePlaylistLabel.setText(name);
            }
        });
    }
}
