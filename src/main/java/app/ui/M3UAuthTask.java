/*
 * A playlist import task built on PlaylistPresenter. It keeps the playlist manager and update
 * options next to the inherited state.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.M3ULoadingActivity;

import model.UpdateOptions;

/** The import of M3ULoadingActivity started from a QR code (see PlaylistPresenter). */
public final class M3UAuthTask extends PlaylistPresenter {
    public final M3ULoadingActivity.PlaylistManager playlistManager;
    public final UpdateOptions options;

    public M3UAuthTask(M3ULoadingActivity activity, AppDatabase repository, M3ULoadingActivity.PlaylistManager playlistManager, ProgressBar progressBar, TextView messageView, M3ULoadingActivity callback, UpdateOptions options) {
        // The user id and import mode are taken from the activity when the task is built, so later
        // changes to them on the activity are not seen here.
        super(activity, repository, activity.userId, progressBar, messageView, callback, activity.importMode);
        this.playlistManager = playlistManager;
        this.options = options;
    }
}
