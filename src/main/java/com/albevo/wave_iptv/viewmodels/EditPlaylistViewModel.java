/*
 * Holds the edit form for one playlist as LiveData, with the loaded entity in a plain field. A
 * single-thread executor runs background loads and saves one at a time, in the order they were
 * submitted. The fields in the second group are aliases: each one is the same MutableLiveData
 * object as its ...LiveData counterpart. A value set under either name therefore reaches observers
 * of both. The executor is shut down when the ViewModel is cleared.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of EditPlaylistActivity: the loaded playlist, one stream per field, the visibility of the
 * M3U and Xtream ("id") fields, the busy flag, errors and the save result. The playlist is loaded
 * by SessionTaskRunnable kind 9 on the executor and saved by ClickHandler.
 */
public class EditPlaylistViewModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PlaylistDao playlistDao;
    /**
     * A plain field, not observable; changes to it notify nobody.
     */
    public PlaylistEntity currentPlaylist;

    public final MutableLiveData<PlaylistEntity> playlistLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> nameLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> typeLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> m3uUrlLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> epgUrlLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> serverUrlLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> usernameLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> passwordLiveData = new MutableLiveData<>();
    /**
     * The form opens with the M3U fields shown and the id fields hidden.
     */
    public final MutableLiveData<Boolean> m3uFieldsVisible = new MutableLiveData<>(Boolean.TRUE);
    public final MutableLiveData<Boolean> idFieldsVisible = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /** A non-null value means the save finished. */
    public final MutableLiveData<Boolean> playlistResult = new MutableLiveData<>();

    /**
     * These are the same objects as the fields above, not copies, so both names always hold the
     * same value.
     */
    public final MutableLiveData<String> playlistName = nameLiveData;
    public final MutableLiveData<String> playlistType = typeLiveData;
    public final MutableLiveData<String> m3uUrl = m3uUrlLiveData;
    public final MutableLiveData<String> epgUrl = epgUrlLiveData;
    public final MutableLiveData<String> serverUrl = serverUrlLiveData;
    public final MutableLiveData<String> username = usernameLiveData;
    public final MutableLiveData<String> password = passwordLiveData;
    /**
     * Shares the loading stream, so setting either one updates observers of both.
     */
    public final MutableLiveData<Boolean> isLoading = loading;

    public EditPlaylistViewModel(Application application) {
        super(application);
        playlistDao = AppDatabase.getInstance(application).playlistDao();
    }

    /**
     * Returns the Application, which outlives any activity that uses it.
     */
    public final Context appContext() {
        return getApplication();
    }

    @Override
    protected void onCleared() {
        // Tasks already queued still run, but new ones are refused; a submit after clearing throws
        // RejectedExecutionException.
        executor.shutdown();
    }
}
