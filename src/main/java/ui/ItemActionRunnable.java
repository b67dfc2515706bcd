/*
 * Opens a film or a series on a worker thread through the task that matches its entity type. The
 * executor that runs this task is shut down once it ends.
 */
package ui;

import app.ui.SerieLoadTask;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.concurrent.ExecutorService;

/** Opens the details of a film or series off the main thread, then lets its executor finish. */
public final class ItemActionRunnable implements Runnable {
    public final FilmsActivity activity;
    public final Object item;
    public final long userId;
    public final long playlistId;
    public final ExecutorService executor;

    public ItemActionRunnable(FilmsActivity activity, Object item, long userId, long playlistId, ExecutorService executor) {
        this.activity = activity;
        this.item = item;
        this.userId = userId;
        this.playlistId = playlistId;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            if (item instanceof FilmEntity) {
                // Films and series get their own task, each built with the activity, playlist,
                // entity and user.
                new androidx.media3.exoplayer.audio.h_2(activity, playlistId, (FilmEntity) item, userId).run();
            } else if (item instanceof SerieEntity) {
                new SerieLoadTask(activity, playlistId, (SerieEntity) item, userId).run();
            }
        } finally {
            executor.shutdown();
        }
    }
}
