package com.albevo.wave_iptv.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.SessionManager2;
import app.ui.DispatchRunnable;

/**
 * State of ProfileSelectionActivity: the profiles (active one first, loaded by DispatchRunnable
 * kind 28), the chosen profile and its playlists, and the outcomes of choosing a playlist or
 * deleting a profile (ProfileTask kind 4).
 */
public class ProfileSelectionViewModel extends AndroidViewModel {
    /** Profiles whose deletion is under way; a second delete request for one of them is dropped. */
    public static final Set<Long> deletingUserIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Profiles never listed. */
    public static final Set<Long> hiddenUserIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SessionManager2 sessionManager;
    public final SessionManager2 userPreferences;
    public final UserDao userDao;
    public final PlaylistDao playlistDao;

    public final MutableLiveData<List<UserEntity>> profiles = new MutableLiveData<>();
    public final MutableLiveData<List<UserEntity>> users = profiles;
    public final MutableLiveData<UserEntity> selectedProfile = new MutableLiveData<>();
    public final MutableLiveData<Long> selectedProfileId = new MutableLiveData<>();
    public final MutableLiveData<List<PlaylistEntity>> profilePlaylists = new MutableLiveData<>();
    public final MutableLiveData<Boolean> playlistSelected = new MutableLiveData<>();
    public final MutableLiveData<Boolean> noProfilesLeft = new MutableLiveData<>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public ProfileSelectionViewModel(Application application) {
        super(application);
        sessionManager = SessionManager2.getInstance(application);
        userPreferences = sessionManager;
        AppDatabase database = AppDatabase.getInstance(application);
        userDao = database.userDao();
        playlistDao = database.playlistDao();
    }

    public final Context getAppContext() {
        return getApplication();
    }

    public final String getString(int resId) {
        return getApplication().getString(resId);
    }

    public final void loadProfiles() {
        executor.execute(new DispatchRunnable(this, 28));
    }

    /** Chooses a profile; its playlists are loaded for the playlist choice. */
    public final void selectProfile(UserEntity user) {
        selectedProfile.setValue(user);
        selectedProfileId.setValue(user.getUserId());
        executor.execute(() -> profilePlaylists.postValue(playlistDao.getPlaylistsByUserOwner(user.getUserId())));
    }

    /** Makes the user and the playlist the session; runs off the main thread. */
    public final void selectPlaylist(long userId, long playlistId) {
        sessionManager.setActiveUserId(userId);
        sessionManager.setActivePlaylistId(playlistId);
        UserEntity user = userDao.findById(userId);
        if (user != null) {
            user.setLastActiveAt(new java.util.Date());
            userDao.update(user);
        }
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
