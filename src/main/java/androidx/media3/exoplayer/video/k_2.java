package androidx.media3.exoplayer.video;

import app.text.LogMessageBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.activity.o_2;
import androidx.leanback.widget.k2;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.PlaylistGeneralFragment;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

import app.ListDiffCallback;
import app.ui.SearchResultsAdapter;
import app.ui.UiTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.session.SessionManager2;


import update.UpdateServiceLogic;

/**
 * Runnable carrying one of many tasks chosen by kind. value and extra mean something different for
 * each kind. The two constructors differ only in parameter order.
 */
public final class k_2 implements Runnable {
    // Selects which of the merged tasks this runnable performs.
    public final int kind;
    public final Object target;
    public final long value;
    public final Object extra;

    public k_2(Object target, long value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    public k_2(Object target, Object extra, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final void run() {
        boolean hasMore = true;
        long value = this.value;
        Object target = this.target;
        Object extra = this.extra;
        switch (this.kind) {
            case 1:
                ((CustomGroupEntryDao) ((k2) target).c).deleteEntriesForGroup(value);
                ((GroupDao) ((k2) target).b).deleteGroup((GroupEntity) extra);
                return;
            case 2:
                FilmsActivity filmsActivity = (FilmsActivity) target;
                Object user = null;
                // A failed lookup is swallowed and user stays null. The handler therefore always
                // receives a UiTask, with null meaning no user was found.
                try {
                    user = filmsActivity.userDao.findById(value);
                } catch (Exception unused) {
                }
                ((Handler) extra).post(new UiTask(filmsActivity, user, 20));
                return;
            case 3:
                int i = GlobalSearchActivity.sentinelValue;
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) target;
                // value is the search id. Results from a superseded search are dropped before any
                // state or view is touched.
                if (!globalSearchActivity.isCurrentSearch(value)) {
                    Log.d("GlobalSearchActivity", "loadMoreResults: résultats ignorés (requête périmée id=" + value + ")");
                    return;
                }
                int savedFocusedPosition = -1;
                Object focusedItem = null;
                // Focus is recorded before the list changes so it can be restored afterwards. -1
                // with a null item means nothing in the list had focus.
                View focusedView = globalSearchActivity.resultsRecycler.findFocus();
                if (focusedView != null) {
                    RecyclerView.ViewHolder focusedHolder = globalSearchActivity.resultsRecycler.findContainingViewHolder(focusedView);
                    if (focusedHolder != null) {
                        savedFocusedPosition = focusedHolder.getAdapterPosition();
                        // The item is read only when the position lies inside the current list. A
                        // stale adapter position leaves focusedItem null.
                        if (savedFocusedPosition >= 0 && savedFocusedPosition < globalSearchActivity.resultsAdapter.items.size()) {
                            focusedItem = globalSearchActivity.resultsAdapter.getItem(savedFocusedPosition);
                        }
                        LogMessageBuilder.log(savedFocusedPosition, "loadMoreResults - Focus SAUVEGARDÉ sur position: ", "GlobalSearchActivity");
                    }
                }
                // The in-progress flag and loading footer are cleared before any branch below,
                // including the early return.
                globalSearchActivity.searchInProgress = false;
                globalSearchActivity.resultsAdapter.showLoadingFooter(false);
                List list = (List) extra;
                // A null, empty or short page (fewer than 20 results) appends nothing and sets
                // adapter.hasMore to false.
                if (list == null || list.isEmpty() || list.size() < 20) {
                    globalSearchActivity.hasMorePages = true;
                    globalSearchActivity.resultsAdapter.hasMore = false;
                    return;
                } else {
                    SearchResultsAdapter adapter = globalSearchActivity.resultsAdapter;
                    ArrayList newItems = new ArrayList<>(list);
                    if (list.size() < 20) {
                        hasMore = false;
                    }
                    if (newItems.isEmpty()) {
                        adapter.hasMore = hasMore;
                        adapter.loadingMore = false;
                    } else {
                        ArrayList items = adapter.items;
                        // oldItems is snapshotted before items is cleared and refilled in place,
                        // because the diff must compare the previous contents with the merged
                        // list. For example, 40 existing plus 20 new items gives 60 merged items.
                        ArrayList oldItems = new ArrayList<>(items);
                        ArrayList mergedItems = new ArrayList<>(items);
                        mergedItems.addAll(newItems);
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(oldItems, mergedItems, 0));
                        items.clear();
                        items.addAll(mergedItems);
                        adapter.hasMore = hasMore;
                        adapter.loadingMore = false;
                        // The diff is dispatched only after items and the flags hold their new
                        // values, so rebinding sees the merged list.
                        diffResult.dispatchUpdatesTo(adapter);
                        // Request extra data once for each new film or series that still needs it.
                        for (Object item : newItems) {
                            if (SearchResultsAdapter.hasKey(item)) {
                                String key = SearchResultsAdapter.keyOf(item);
                                HashSet requestedKeys = adapter.requestedKeys;
                                // A key is skipped if it was already requested or is in
                                // skippedKeys. It is added to requestedKeys before fetchForKey, so
                                // a repeat within the same page is not fetched twice.
                                if (!requestedKeys.contains(key) && !adapter.skippedKeys.contains(key) && (item instanceof FilmEntity
                                        && SearchResultsAdapter.shouldFetchFilm((FilmEntity) item)
                                        || item instanceof SerieEntity && SearchResultsAdapter.shouldFetchSerie((SerieEntity) item))) {
                                    requestedKeys.add(key);
                                    adapter.fetchForKey(key);
                                }
                            }
                        }
                    }
                    // Focus is restored 150 ms later, after the update has reached the adapter,
                    // using the saved position and item.
                    globalSearchActivity.resultsRecycler.postDelayed(new o_2(globalSearchActivity, savedFocusedPosition, focusedItem, 10), 150L);
                    return;
                }
            case 4:
                PlaylistGeneralFragment playlistGeneralFragment = (PlaylistGeneralFragment) target;
                // The views are updated only while the fragment is attached, since getString
                // throws on a detached fragment.
                if (playlistGeneralFragment.isAdded()) {
                    playlistGeneralFragment.setConnectionStatus(playlistGeneralFragment.getString(R.string.text_en_ligne), "#4CAF50");
                    // extra is a label and value a time in ms. For example, label X with value 120
                    // shows "X (120ms)".
                    playlistGeneralFragment.responseTimeText.setText(((String) extra) + " (" + value + "ms)");
                    playlistGeneralFragment.statusText.setText(playlistGeneralFragment.getString(R.string.text_ok));
                    playlistGeneralFragment.infoText.setText(playlistGeneralFragment.buildInfoText());
                    return;
                }
                return;
            case 5:
                ProfileSelectionActivity profileSelectionActivity = (ProfileSelectionActivity) target;
                int position = 0;
                // Finds the index of the playlist whose id equals value. With no match, position
                // falls back to 0.
                while (true) {
                    if (position >= profileSelectionActivity.playlists.size()) {
                        position = 0;
                        break;
                    } else if (((PlaylistEntity) profileSelectionActivity.playlists.get(position)).getPlaylistId() == value) {
                        break;
                    }
                    position++;
                }
                RecyclerView recyclerView = (RecyclerView) extra;
                // The holder is null when that position is not laid out. In that case the first
                // child takes focus, and with no children nothing is focused.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder == null || holder.itemView == null) {
                    if (recyclerView.getChildCount() > 0) {
                        recyclerView.getChildAt(0).requestFocus();
                        return;
                    }
                    return;
                }
                holder.itemView.requestFocus();
                return;
            case 6:
                SplashActivity splashActivity = (SplashActivity) target;
                AtomicBoolean updateInProgress = splashActivity.updateInProgress;
                try {
                    PlaylistEntity playlist = AppDatabase.getInstance(splashActivity.getApplicationContext()).playlistDao().getPlaylistById(value);
                    // The playlist's date is used first. A missing playlist or date gives 0, which
                    // falls back to the stored last_update_time, whose default is also 0.
                    long time = (playlist == null || playlist.getLastUpdateDate() == null) ? 0L : playlist.getLastUpdateDate().getTime();
                    SharedPreferences sharedPreferences = (SharedPreferences) extra;
                    if (time == 0) {
                        time = sharedPreferences.getLong("last_update_time", 0L);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // A time of 0 counts as never updated, so the update always starts. 14400000
                    // ms is 4 h, so a last update 3 h ago is skipped and one 5 h ago starts the
                    // update.
                    if (time > 0) {
                        long elapsed = currentTimeMillis - time;
                        if (elapsed < 14400000) {
                            Log.d("SplashActivity", "Startup update ignorée: dernière MAJ il y a " + TimeUnit.MILLISECONDS.toHours(elapsed) + "h (<4h).");
                            // The flag is cleared only on the skip and error paths. When the
                            // service is started, it stays set.
                            updateInProgress.set(false);
                            return;
                        }
                    }
                    // apply updates the in-memory preferences at once, so the service sees all
                    // four flags when it starts.
                    sharedPreferences.edit().putBoolean("update_films", true).putBoolean("update_series", true).putBoolean("update_channels", true).putBoolean("update_epg", true).apply();
                    Intent intent = new Intent(splashActivity, (Class<?>) UpdateService.class);
                    intent.setAction("START_AUTO_UPDATE");
                    splashActivity.startService(intent);
                    Log.d("SplashActivity", "Startup update lancée (>=4h depuis la dernière mise à jour).");
                    return;
                } catch (Exception e) {
                    // Any failure clears updateInProgress so the flag does not stay set.
                    updateInProgress.set(false);
                    Log.e("SplashActivity", "Erreur lors du déclenchement de la mise à jour au démarrage", e);
                    return;
                }
            case 7:
                ((UpdateServiceLogic) target).database.epgDao().deleteForChannel(value, (String) extra);
                return;
            case 8:
                PlaylistEntity playlistEntity = (PlaylistEntity) extra;
                PlaylistManagementViewModel playlistManagementViewModel = (PlaylistManagementViewModel) target;
                MutableLiveData<String> deleteError = playlistManagementViewModel.errorMessage;
                SessionManager2 sessionManager2 = playlistManagementViewModel.sessionManager;
                PlaylistDao playlistDao = playlistManagementViewModel.playlistDao;
                String error = null;
                try {
                    long userOwnerId = playlistEntity.getUserOwnerId();
                    // The owner's last remaining playlist is never deleted; an error message is
                    // set instead.
                    if (playlistDao.getPlaylistsByUserOwner(userOwnerId).size() <= 1) {
                        error = playlistManagementViewModel.getString(R.string.playlist_management_error_delete_last);
                    } else {
                        playlistDao.deletePlaylist(playlistEntity);
                        // value serves as this playlist's id. It is used for cleanup, compared
                        // with the active id and removed from PendingDeletions.
                        playlistManagementViewModel.cleanupHelper.cleanUpPlaylist(playlistEntity.getUserOwnerId(), value);
                        // The deleted playlist was the active one: activate the first remaining playlist.
                        if (sessionManager2.getActivePlaylistId() == value) {
                            List<PlaylistEntity> remaining = playlistDao.getPlaylistsByUserOwner(userOwnerId);
                            if (!remaining.isEmpty()) {
                                PlaylistEntity nextPlaylist = remaining.get(0);
                                nextPlaylist.setActive(true);
                                playlistDao.updatePlaylist(nextPlaylist);
                                sessionManager2.setActivePlaylistId(nextPlaylist.getPlaylistId());
                            } else {
                                // -1 marks that no playlist is active.
                                sessionManager2.setActivePlaylistId(-1L);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("PlaylistMgmtVM", "Error deleting playlist " + value, e);
                    error = playlistManagementViewModel.getString(R.string.playlist_management_error_delete_failed);
                } finally {
                    // Runs whether the delete succeeded, was refused or threw, so the pending mark
                    // is always cleared and the list is reloaded.
                    app.playlist.PlaylistDeleteGuardian.deletionTimestamps.remove(Long.valueOf(value));
                    playlistManagementViewModel.loadPlaylists();
                }
                // The error is posted after the reload has been requested.
                if (error != null) {
                    deleteError.postValue(error);
                }
                return;
            default:
                PlaylistEntity selectedPlaylist = (PlaylistEntity) extra;
                ProfileSelectionViewModel profileSelectionViewModel = (ProfileSelectionViewModel) target;
                MutableLiveData<String> selectionError = profileSelectionViewModel.errorMessage;
                try {
                    // value must be the owner id and the playlist must be active. The ownership
                    // check runs first, so its error takes precedence.
                    if (selectedPlaylist.getUserOwnerId() != value) {
                        selectionError.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_playlist_wrong_owner));
                    } else if (!selectedPlaylist.isActive()) {
                        selectionError.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_playlist_inactive));
                    } else {
                        profileSelectionViewModel.selectPlaylist(value, selectedPlaylist.getPlaylistId());
                        // playlistSelected is set only after selectPlaylist returns. If that call
                        // throws, only the generic error is posted.
                        profileSelectionViewModel.playlistSelected.postValue(Boolean.TRUE);
                    }
                } catch (Exception e) {
                    Log.e("ProfileSelectionVM", "Erreur lors de la sélection de la playlist", e);
                    selectionError.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_select_playlist_generic));
                }
                return;
        }
    }
}
