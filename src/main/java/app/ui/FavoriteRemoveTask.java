/*
 * Removes a channel from the favorites database and reports the result to the user, with one class
 * doing three jobs chosen by mode. Mode 0 deletes on the thread that runs it and posts work to the
 * main looper only when the delete throws. Mode 1 deletes, then posts a new instance of this class
 * with mode 2 to the main looper. That way the toast and the panel's progress update run on the UI
 * thread, and only after the delete returned. Both deleting modes read the user and playlist ids
 * from SessionManager2 on every run, and the mode 2 branch needs the panel's activity to still be
 * alive.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.albevo.wave_iptv.ChaineTVEntity;

import app.session.SessionManager2;

public final class FavoriteRemoveTask implements Runnable {
    public final FavoritesPanelManager manager;
    public final ChaineTVEntity channel;
    public final int position;
    // 0: remove from the database, 1: remove then confirm on the main thread, otherwise: confirm
    public final int mode;

    public FavoriteRemoveTask(FavoritesPanelManager favoritesPanelManager, ChaineTVEntity chaineTVEntity, int position, int mode) {
        this.mode = mode;
        this.manager = favoritesPanelManager;
        this.channel = chaineTVEntity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ChaineTVEntity chaineTVEntity = this.channel;
                FavoritesPanelManager favoritesPanelManager = this.manager;
                Context context = favoritesPanelManager.activity;
                // The ids are read when the task runs, not when it is built, so the delete targets
                // whichever user and playlist the session holds at that moment.
                long userId = SessionManager2.getInstance(context.getApplicationContext()).getUserId();
                long playlistId = SessionManager2.getInstance(context.getApplicationContext()).getPlaylistId();
                // A value of -1 for either id makes the task return without deleting, logging or
                // posting anything.
                if (userId != -1 && playlistId != -1) {
                    try {
                        // The DAO call runs on whatever thread executes this task, which is why
                        // every UI step below is posted to the main looper instead of done here.
                        favoritesPanelManager.database.chaineFavoriteDao().deleteFavorite(chaineTVEntity.channelId, userId, playlistId);
                        Log.d("ChannelFavManager", "Favori supprimé de la DB: " + chaineTVEntity.getDisplayName());
                        return;
                    } catch (Exception e) {
                        Log.e("ChannelFavManager", "Erreur lors de la suppression du favori de la DB", e);
                        // On failure the position goes to FocusOrErrorRunnable with kind 1 on the
                        // main thread; a successful mode 0 delete only logs.
                        new Handler(Looper.getMainLooper()).post(new FocusOrErrorRunnable(favoritesPanelManager, this.position, 1));
                        return;
                    }
                }
                return;
            }
            case 1: {
                ChaineTVEntity chaineTVEntity = this.channel;
                int position = this.position;
                FavoritesPanelManager favoritesPanelManager = this.manager;
                Context context = favoritesPanelManager.activity;
                long userId = SessionManager2.getInstance(context.getApplicationContext()).getUserId();
                long playlistId = SessionManager2.getInstance(context.getApplicationContext()).getPlaylistId();
                if (userId != -1 && playlistId != -1) {
                    try {
                        favoritesPanelManager.database.chaineFavoriteDao().deleteFavorite(chaineTVEntity.channelId, userId, playlistId);
                        // Re-posts this class with mode 2 and the same channel and position, so
                        // the confirmation branch runs on the main thread only when the delete did
                        // not throw.
                        new Handler(Looper.getMainLooper()).post(new FavoriteRemoveTask(favoritesPanelManager, chaineTVEntity, position, 2));
                        return;
                    } catch (Exception e) {
                        Log.e("ChannelFavManager", "Erreur lors de la suppression du favori de la DB", e);
                        // When the delete throws, no confirmation is posted; FavoritesTask with
                        // kind 2 runs on the main thread instead.
                        new Handler(Looper.getMainLooper()).post(new FavoritesTask(favoritesPanelManager, 2));
                        return;
                    }
                }
                return;
            }
            default: {
                FavoritesPanelManager favoritesPanelManager = this.manager;
                Activity activity = favoritesPanelManager.activity;
                // The activity may have been closed between the post and this run, and then the
                // toast and the panel update are both skipped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, "'" + this.channel.getDisplayName() + "' supprimé des favoris", 0).show();
                    // The removed row's position goes to the panel after the toast, so the panel
                    // update follows a confirmed delete.
                    favoritesPanelManager.updateProgress(this.position);
                    return;
                }
                return;
            }
        }
    }
}
