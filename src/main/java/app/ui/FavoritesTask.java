/*
 * Runs one of several favorites-panel jobs for a FavoritesPanelManager, chosen by mode. Modes 0, 3
 * and the default do database work and post their results to the main looper: clearing all
 * favorites, or reloading them as a ChannelListUpdateTask for an initial load (3) or a refresh
 * (default). Modes 2 and 4 touch the UI only while the activity is neither finishing nor
 * destroyed. Mode 1 refreshes a visible panel, and mode 5 collects the tvg ids of visible channel
 * rows and hands them, with their positions, to the manager's executor.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.session.SessionManager2;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.List;

/**
 * Tâches du gestionnaire des favoris (arrière-plan ou thread UI), choisies par le mode.
 */
public final class FavoritesTask implements Runnable {

    public final int mode;
    public final FavoritesPanelManager manager;

    public FavoritesTask(FavoritesPanelManager favoritesPanelManager, int mode) {
        this.mode = mode;
        this.manager = favoritesPanelManager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FavoritesPanelManager favoritesPanelManager = this.manager;
                Context context = favoritesPanelManager.activity;
                long userId = SessionManager2.getInstance(context.getApplicationContext()).getUserId();
                long playlistId = SessionManager2.getInstance(context.getApplicationContext()).getPlaylistId();
                // deleted stays false when the session has no user or playlist (-1) or the delete
                // throws; the result is posted either way.
                boolean deleted = false;
                if (userId != -1 && playlistId != -1) {
                    try {
                        // ✅ Supprimer tous les favoris de la base de données
                        favoritesPanelManager.database.chaineFavoriteDao().deleteAll(userId, playlistId);
                        deleted = true;
                    } catch (Exception e) {
                        Log.e("ChannelFavManager", "Erreur lors de la suppression de tous les favoris", e);
                    }
                }

                final boolean success = deleted;
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // ✅ Transmettre le résultat au thread UI
                mainHandler.post(new androidx.media3.exoplayer.audio.FavoritesClearResult(4, favoritesPanelManager, success));
                return;
            case 1:
                FavoritesPanelManager manager = this.manager;
                // Exceptions are logged here instead of propagating out of run.
                try {
                    if (manager.isVisible()) {
                        // ✅ Rafraîchir les données des favoris avec EPG/Progression mis à jour
                        manager.refreshIfVisible();
                    }
                } catch (Exception e) {
                    Log.e("ChannelFavManager", "Erreur dans la tâche de mise à jour EPG/Progression favoris", e);
                }
                return;
            case 2:
                VideoPlayerActivity_TV activity = this.manager.activity;
                // The toast is shown only while the activity is alive, because a finishing or
                // destroyed activity must not show UI.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.toast_erreur_lors_de_la, activity, 0);
                    return;
                }
                return;
            case 3:
                FavoritesPanelManager manager2 = this.manager;
                // Wall-clock timing for the log covers both the query and the wrapping.
                long currentTimeMillis = System.currentTimeMillis();
                List queryFavorites = manager2.queryFavorites();
                ArrayList wrapChannels = FavoritesPanelManager.wrapChannels(queryFavorites);
                Log.d("ChannelFavManager", "[PERF-PRELOAD] Chargement initial favoris (base): " + (System.currentTimeMillis() - currentTimeMillis) + "ms, nb favoris: " + wrapChannels.size());
                // Same load as the default mode, but posted with update mode 3 so the receiver can
                // treat it as the first load.
                new Handler(Looper.getMainLooper()).post(new ChannelListUpdateTask(manager2, wrapChannels, 3));
                return;
            case 4:
                FavoritesPanelManager manager3 = this.manager;
                Activity activity2 = manager3.activity;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    manager3.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 5:
                FavoritesPanelManager manager4 = this.manager;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager4.recyclerView.getLayoutManager();
                // Without a layout manager nothing is gathered.
                if (linearLayoutManager != null) {
                    int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                    // -1 from either lookup means no item is visible, so there is nothing to load.
                    if (firstVisible != -1 && lastVisible != -1) {
                        ArrayList arrayList = new ArrayList();
                        ArrayList arrayList2 = new ArrayList();
                        ArrayList unwrapChannels = FavoritesPanelManager.unwrapChannels((java.util.List) manager4.adapter.getCurrentList());
                        // arrayList holds tvg ids and arrayList2 holds the matching adapter
                        // positions, kept in parallel so entry k of one belongs to entry k of the
                        // other.
                        for (int position = firstVisible; position <= lastVisible; position++) {
                            // Only rows of view type 1 map to channel entries.
                            if (manager4.adapter.getItemViewType(position) == 1) {
                                int index;
                                // Un élément de type 0 en position 0 décale les index de la liste d'une unité
                                if (manager4.adapter.getItemViewType(0) == 0) {
                                    index = position - 1;
                                } else {
                                    index = position;
                                }
                                // Example: with a type 0 row at position 0, adapter position 5
                                // reads unwrapped entry 4; indexes outside the list are skipped.
                                if (index >= 0 && index < unwrapChannels.size()) {
                                    ChannelEntry2 channelEntry = (ChannelEntry2) unwrapChannels.get(index);
                                    String key = null;
                                    if (channelEntry != null) {
                                        key = channelEntry.channel.tvgId;
                                    }
                                    // Rows with no tvg id are skipped in both lists together, so
                                    // the two lists stay the same length.
                                    if (key != null) {
                                        arrayList.add(key);
                                        arrayList2.add(Integer.valueOf(position));
                                    }
                                }
                            }
                        }
                        // The loader is started only when at least one visible channel has an id.
                        if (!arrayList.isEmpty()) {
                            androidx.emoji2.text.l_2 loadTask = new androidx.emoji2.text.l_2(manager4, arrayList, arrayList2, 18);
                            manager4.executor.execute(loadTask);
                        }
                    }
                }
                return;
            default:
                FavoritesPanelManager manager5 = this.manager;
                long currentTimeMillis2 = System.currentTimeMillis();
                List queryFavorites2 = manager5.queryFavorites();
                ArrayList wrapChannels2 = FavoritesPanelManager.wrapChannels(queryFavorites2);
                Log.d("ChannelFavManager", "[PERF] Refresh background favoris: " + (System.currentTimeMillis() - currentTimeMillis2) + "ms");
                new Handler(Looper.getMainLooper()).post(new ChannelListUpdateTask(manager5, wrapChannels2, 0));
                return;
        }
    }
}
