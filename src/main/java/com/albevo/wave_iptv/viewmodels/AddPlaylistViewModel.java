package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.SessionManager2;
import model.PlaylistSaveResult;

/**
 * State of AddPlaylistActivity: the fields of the form, their errors, the busy flag and the save
 * result. The playlist is saved by PlaybackLoadTask mode 1 on the executor. userId is the owner;
 * -1 means the active user, read from the session when the form is saved.
 */
public class AddPlaylistViewModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PlaylistDao playlistDao;
    public final SessionManager2 userRepository;
    public final SessionManager2 playlistPreferences;
    public long userId = -1L;

    public final MutableLiveData<String> playlistName = new MutableLiveData<>();
    /** "M3U" or "id" (Xtream); the screen opens in M3U mode. */
    public final MutableLiveData<String> playlistType = new MutableLiveData<>("M3U");
    public final MutableLiveData<String> url = new MutableLiveData<>();
    public final MutableLiveData<String> epgUrl = new MutableLiveData<>();
    public final MutableLiveData<String> username = new MutableLiveData<>();
    public final MutableLiveData<String> password = new MutableLiveData<>();
    public final MutableLiveData<String> nameError = new MutableLiveData<>();
    public final MutableLiveData<String> typeError = new MutableLiveData<>();
    public final MutableLiveData<String> urlError = new MutableLiveData<>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<PlaylistSaveResult> saveResult = new MutableLiveData<>();

    public AddPlaylistViewModel(Application application) {
        super(application);
        playlistDao = AppDatabase.getInstance(application).playlistDao();
        userRepository = SessionManager2.getInstance(application);
        playlistPreferences = userRepository;
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
