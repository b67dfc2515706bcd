package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.PlaylistEntry;
import app.playlist.PlaylistCleanup;
import app.session.SessionManager2;
import app.ui.PlaylistIdComparator;

/**
 * State of PlaylistManagementActivity: the playlists of the active user, the session's one first
 * and the rest by name. A deletion (UiTaskRunner kind 9, then k_2 kind 8) removes the row at once
 * and refuses to delete the user's last playlist.
 */
public class PlaylistManagementViewModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SessionManager2 sessionManager;
    public final PlaylistDao playlistDao;
    public final PlaylistCleanup cleanupHelper;
    /** The rows by playlist id, in display order. */
    public final LinkedHashMap<Long, PlaylistEntry> playlistsById = new LinkedHashMap<>();
    public final MutableLiveData<List<PlaylistEntry>> playlistsLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    public final MutableLiveData<String> errorEvent = errorMessage;

    public PlaylistManagementViewModel(Application application) {
        super(application);
        sessionManager = SessionManager2.getInstance(application);
        playlistDao = AppDatabase.getInstance(application).playlistDao();
        cleanupHelper = new PlaylistCleanup(application);
    }

    public final String getString(int resId) {
        return getApplication().getString(resId);
    }

    public final String getStringResource(int resId) {
        return getString(resId);
    }

    public final void runInBackground(Runnable task) {
        executor.execute(task);
    }

    /** Reads the active user's playlists off the main thread and publishes them. */
    public final void loadPlaylists() {
        runInBackground(() -> {
            long currentId = sessionManager.getPlaylistId();
            List<PlaylistEntry> entries = new ArrayList<>();
            for (PlaylistEntity playlist : playlistDao.getPlaylistsByUserOwner(sessionManager.getUserId())) {
                entries.add(new PlaylistEntry(playlist, playlist.getPlaylistId() == currentId));
            }
            entries.sort(new PlaylistIdComparator(currentId));
            synchronized (playlistsById) {
                playlistsById.clear();
                for (PlaylistEntry entry : entries) {
                    playlistsById.put(entry.playlist.getPlaylistId(), entry);
                }
            }
            playlistsLiveData.postValue(entries);
        });
    }

    /** Makes the playlist the session's one off the main thread, then runs done there. */
    public final void switchTo(PlaylistEntity playlist, Runnable done) {
        runInBackground(() -> {
            playlistDao.setActiveForUser(playlist.getUserOwnerId(), playlist.getPlaylistId());
            sessionManager.setActivePlaylistId(playlist.getPlaylistId());
            done.run();
        });
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
