/*
 * Drives an import on one background worker and reports to M3ULoadingActivity on its UI thread.
 * execute authenticates, writes the playlist row and runs LoadM3UTask.importContent with this
 * object as its progress listener and cancel check, then hands the outcome to onComplete.
 * onComplete either restores the form or calls loadPlaylist, which queues work on the same worker
 * to activate the playlist and count its content before navigation. Because the worker has a
 * single thread, an import and the activation that follows it never overlap.
 */
package app.ui;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.net.ApiCredentials;
import app.playlist.LoadM3UTask;
import update.ProgressListener;

/**
 * The import of M3ULoadingActivity: checks an Xtream login (a refusal opens the authentication
 * error dialog, UiTaskRunner kind 6), stores the playlist for the screen's profile (or imports
 * into request.playlistId), imports its content with the progress on the screen, then makes it
 * the session and opens the home screen (PlaylistNavigationTask kind 0).
 */
public class PlaylistPresenter implements ProgressListener {
    /** Import attempts before giving up on a playlist. */
    public static final int retryLimit = 1;

    public final M3ULoadingActivity activity;
    public final AppDatabase database;
    public final long userId;
    public final ProgressBar progressBar;
    public final TextView messageView;
    public final M3ULoadingActivity callback;
    public final int importMode;
    /** Released when a dialog the import waits for is closed (DialogDismissListener kind 0). */
    public final CountDownLatch latch = new CountDownLatch(1);
    /**
     * At most one thread with an unbounded queue, so tasks run one at a time in the order they
     * were submitted. A core size of 0 and no keep-alive let the thread end when it is idle.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Volatile because cancel is called on the UI thread while the worker reads the flag.
     */
    private volatile boolean cancelled;

    public PlaylistPresenter(M3ULoadingActivity activity, AppDatabase database, long userId, ProgressBar progressBar, TextView messageView, M3ULoadingActivity callback, int importMode) {
        this.activity = activity;
        this.database = database;
        this.userId = userId;
        this.progressBar = progressBar;
        this.messageView = messageView;
        this.callback = callback;
        this.importMode = importMode;
    }

    /**
     * Only raises the flag. importContent sees it through isCancelled, and the result is then
     * counted as a failure.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final void execute(ImportRequest... requests) {
        // Only the first request is used; an empty call throws before any work is queued.
        ImportRequest request = requests[0];
        executor.execute(() -> {
            PlaylistEntity playlist = null;
            boolean success = false;
            try {
                ApiCredentials api = null;
                if (request.isXtream()) {
                    api = new ApiCredentials(request.server, request.username, request.password);
                    try {
                        // A timeout, an exception or a refusal all count as a failed login; the
                        // wait is capped at 60 seconds.
                        api.authenticate().get(60, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        activity.runOnUiThread(new UiTaskRunner(this, activity.getString(R.string.error_xtream_login_failed), 6));
                        // stopped is true, so onComplete restores the form without showing a
                        // second error over the dialog.
                        activity.runOnUiThread(() -> onComplete(false, true, null, -1L, false));
                        return;
                    }
                }
                // -1 means no profile was given, so the session's user owns the playlist.
                long owner = userId != -1L ? userId : activity.sessionManager.getUserId();
                // A positive playlistId re-imports into that row; if the row is not found, a new
                // one is made.
                playlist = request.playlistId > 0 ? database.playlistDao().getPlaylistById(request.playlistId) : null;
                if (playlist == null) {
                    playlist = new PlaylistEntity();
                    playlist.setUserOwnerId(owner);
                    playlist.setAddedDate(new Date());
                    // A new playlist becomes active only when its owner has no active playlist
                    // yet.
                    playlist.setActive(database.playlistDao().getActivePlaylistByUserOwner(owner) == null);
                }
                playlist.setName(request.label);
                // Xtream playlists are typed "id" and store the server as their URL; the others
                // keep the M3U address.
                playlist.setType(request.isXtream() ? "id" : "M3U");
                playlist.setServerUrl(request.isXtream() ? request.server : request.url);
                playlist.setUsername(request.username);
                playlist.setPassword(request.password);
                // An id above 0 means the row is already stored. An insert writes the generated id
                // back, so the import and onComplete see the real id.
                if (playlist.getPlaylistId() > 0) {
                    database.playlistDao().updatePlaylist(playlist);
                } else {
                    playlist.setPlaylistId(database.playlistDao().insertPlaylist(playlist));
                }
                // A cancel during the import turns a finished import into a failure, and the
                // update date is written only on success.
                success = LoadM3UTask.importContent(activity.getApplicationContext(), database, playlist, api, this) && !cancelled;
                if (success) {
                    playlist.setLastUpdateDate(new Date());
                    database.playlistDao().updatePlaylist(playlist);
                }
            } catch (Exception e) {
                // Any failure ends here with success false, and onComplete still runs below.
                Log.e("M3ULoadingActivity", "Import failed", e);
            }
            // Effectively final copies for the lambda; cancelled is read when the result is
            // posted.
            PlaylistEntity result = playlist;
            boolean ok = success;
            // The id is -1 when no row was made.
            activity.runOnUiThread(() -> onComplete(ok, cancelled, result, result == null ? -1L : result.getPlaylistId(), ok));
        });
    }

    /** The end of the import: the playlist becomes the session and the home screen opens. */
    public final void onComplete(boolean success, boolean stopped, PlaylistEntity playlist, long playlistId, boolean contentProcessed) {
        // A failed or missing playlist returns to the form; the error is shown only when the
        // import was not stopped.
        if (!success || playlist == null) {
            activity.showForm();
            if (!stopped) {
                activity.showError(activity.getString(R.string.error_import_playlist_failed));
            }
            return;
        }
        // navigateAfter is true, so the home screen opens once the playlist is active.
        loadPlaylist(playlist, true, false, true);
    }

    /** Makes the playlist the session's one, then (navigateAfter) opens the home screen for its content. */
    public final void loadPlaylist(PlaylistEntity playlist, boolean reload, boolean showProgress, boolean navigateAfter) {
        // Queued behind any running import on the single worker.
        executor.execute(() -> {
            // Owner and id come from the playlist row itself, so a playlist imported for another
            // profile is activated for that profile.
            long owner = playlist.getUserOwnerId();
            long id = playlist.getPlaylistId();
            database.playlistDao().setActiveForUser(owner, id);
            activity.sessionManager.setActiveSession(owner, id);
            if (navigateAfter) {
                // The three counts are read on the worker and passed to PlaylistNavigationTask
                // kind 0 on the UI thread.
                int channels = database.channelDao().count(owner, id);
                int films = database.filmDao().count(owner, id);
                int series = database.serieDao().count(owner, id);
                activity.runOnUiThread(new PlaylistNavigationTask(activity, channels, films, series, 0));
            }
        });
    }

    @Override
    public void onProgress(int percent, String message) {
        // Called from the import thread, so the views are touched only on the UI thread.
        activity.runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
            // A null message keeps the text already shown.
            if (messageView != null && message != null) {
                messageView.setText(message);
            }
        });
    }

    @Override
    public boolean isCancelled() {
        // Polled by importContent so it can stop early.
        return cancelled;
    }
}
