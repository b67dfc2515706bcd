/*
 * Runnable that carries one of several unrelated jobs, chosen by kind. Each job reads a target, a
 * long value and an extra object, whose types depend on kind: group deletion, user lookup,
 * connection-status display, focus restoration, the startup update decision, EPG deletion and
 * playlist deletion. Kind 3 and any unlisted kind fall to the default branch, which validates a
 * playlist selection. Callers must pair each kind with matching argument types, because run casts
 * target and extra without checks. The two constructors differ only in argument order.
 */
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

public final class k_2 implements Runnable {
    // Selects which of the merged tasks this runnable performs.
    public final int kind;
    public final Object target;
    /**
     * An id for most kinds, a response time in milliseconds for kind 4, and the owner user id in
     * the default branch.
     */
    public final long value;
    /**
     * Per kind this is a GroupEntity, a Handler, a String, a RecyclerView, SharedPreferences or a
     * PlaylistEntity.
     */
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
            // Entries tied to the group id are deleted before the group row itself.
            case 1:
                ((CustomGroupEntryDao) ((k2) target).c).deleteEntriesForGroup(value);
                ((GroupDao) ((k2) target).b).deleteGroup((GroupEntity) extra);
                return;
            case 2:
                FilmsActivity filmsActivity = (FilmsActivity) target;
                Object user = null;
                // A lookup failure is swallowed, so UiTask kind 20 can still be posted with a null
                // user.
                try {
                    user = filmsActivity.userDao.findById(value);
                } catch (Exception unused) {
                }
                ((Handler) extra).post(new UiTask(filmsActivity, user, 20));
                return;
            case 4:
                PlaylistGeneralFragment playlistGeneralFragment = (PlaylistGeneralFragment) target;
                // getString throws on a fragment that is not attached, so a detached fragment
                // receives no update.
                if (playlistGeneralFragment.isAdded()) {
                    playlistGeneralFragment.setConnectionStatus(playlistGeneralFragment.getString(R.string.text_en_ligne), "#4CAF50");
                    // For example, extra "Server" and value 120 display "Server (120ms)".
                    playlistGeneralFragment.responseTimeText.setText(((String) extra) + " (" + value + "ms)");
                    playlistGeneralFragment.statusText.setText(playlistGeneralFragment.getString(R.string.text_ok));
                    playlistGeneralFragment.infoText.setText(playlistGeneralFragment.buildInfoText());
                    return;
                }
                return;
            case 5:
                ProfileSelectionActivity profileSelectionActivity = (ProfileSelectionActivity) target;
                int position = 0;
                // Searches the list for the playlist whose id equals value, using position 0 when
                // none matches. With ids [4, 7, 9], a value of 7 gives position 1 and a value of 8
                // gives 0.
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
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                // No holder exists for a row that is not laid out. Focus then goes to the first
                // visible child, or nowhere if the list is empty.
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
                    // A missing playlist or a missing date yields 0, which falls back to the
                    // stored "last_update_time" preference, whose default is also 0.
                    long time = (playlist == null || playlist.getLastUpdateDate() == null) ? 0L : playlist.getLastUpdateDate().getTime();
                    SharedPreferences sharedPreferences = (SharedPreferences) extra;
                    if (time == 0) {
                        time = sharedPreferences.getLong("last_update_time", 0L);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // 14400000 ms is 4 hours. An update 2 hours ago gives 7200000, below the
                    // limit, so the update is skipped and the flag is cleared. A time of 0 always
                    // leads to the update.
                    if (time > 0) {
                        long elapsed = currentTimeMillis - time;
                        if (elapsed < 14400000) {
                            Log.d("SplashActivity", "Startup update ignorée: dernière MAJ il y a " + TimeUnit.MILLISECONDS.toHours(elapsed) + "h (<4h).");
                            updateInProgress.set(false);
                            return;
                        }
                    }
                    // All four update flags are set before UpdateService is started with
                    // START_AUTO_UPDATE. updateInProgress is reset only on the skip and error
                    // paths.
                    sharedPreferences.edit().putBoolean("update_films", true).putBoolean("update_series", true).putBoolean("update_channels", true).putBoolean("update_epg", true).apply();
                    Intent intent = new Intent(splashActivity, (Class<?>) UpdateService.class);
                    intent.setAction("START_AUTO_UPDATE");
                    splashActivity.startService(intent);
                    Log.d("SplashActivity", "Startup update lancée (>=4h depuis la dernière mise à jour).");
                    return;
                } catch (Exception e) {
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
                    // An owner with one or zero playlists cannot delete, so only an error message
                    // results.
                    if (playlistDao.getPlaylistsByUserOwner(userOwnerId).size() <= 1) {
                        error = playlistManagementViewModel.getString(R.string.playlist_management_error_delete_last);
                    } else {
                        playlistDao.deletePlaylist(playlistEntity);
                        // Cleanup runs after the row is deleted, using the owner id and the
                        // playlist id value.
                        playlistManagementViewModel.cleanupHelper.cleanUpPlaylist(playlistEntity.getUserOwnerId(), value);
                        // The deleted playlist was the active one: activate the first remaining playlist.
                        if (sessionManager2.getActivePlaylistId() == value) {
                            // The list is queried again after the deletion. Its first entry is
                            // marked active, saved and made the session's playlist; an empty list
                            // sets -1.
                            List<PlaylistEntity> remaining = playlistDao.getPlaylistsByUserOwner(userOwnerId);
                            if (!remaining.isEmpty()) {
                                PlaylistEntity nextPlaylist = remaining.get(0);
                                nextPlaylist.setActive(true);
                                playlistDao.updatePlaylist(nextPlaylist);
                                sessionManager2.setActivePlaylistId(nextPlaylist.getPlaylistId());
                            } else {
                                sessionManager2.setActivePlaylistId(-1L);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("PlaylistMgmtVM", "Error deleting playlist " + value, e);
                    error = playlistManagementViewModel.getString(R.string.playlist_management_error_delete_failed);
                } finally {
                    app.playlist.PlaylistDeleteGuardian.deletionTimestamps.remove(Long.valueOf(value));
                    playlistManagementViewModel.loadPlaylists();
                }
                // postValue lets the error be published from this non-main thread.
                if (error != null) {
                    deleteError.postValue(error);
                }
                return;
            default:
                PlaylistEntity selectedPlaylist = (PlaylistEntity) extra;
                ProfileSelectionViewModel profileSelectionViewModel = (ProfileSelectionViewModel) target;
                MutableLiveData<String> selectionError = profileSelectionViewModel.errorMessage;
                try {
                    // The playlist must belong to the user id in value and be active. For example,
                    // an owner of 3 with a value of 5 posts the wrong-owner error.
                    if (selectedPlaylist.getUserOwnerId() != value) {
                        selectionError.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_playlist_wrong_owner));
                    } else if (!selectedPlaylist.isActive()) {
                        selectionError.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_playlist_inactive));
                    } else {
                        // The selection is stored before playlistSelected is set to true.
                        profileSelectionViewModel.selectPlaylist(value, selectedPlaylist.getPlaylistId());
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
