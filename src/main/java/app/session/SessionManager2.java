package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import androidx.media3.exoplayer.audio.SessionTaskRunnable;
import app.ui.ResultMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The active session: which user (profile) and which of that user's playlists are in use. Both
 * ids live in the "IPTVPrefs" file, so a cold start finds the last session again; -1 means none.
 * Screens observe the ids through LiveData.
 */
public final class SessionManager2 {
    public static final long NO_ID = -1L;
    private static volatile SessionManager2 instance;

    public final SharedPreferences prefs;
    public final AppDatabase db;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The active user id. */
    public final MutableLiveData<Long> accessState = new MutableLiveData<>();
    /** The active playlist id. */
    public final MutableLiveData<Long> sessionState = new MutableLiveData<>();
    /** The active playlist row, loaded again whenever the playlist id changes. */
    public final MutableLiveData<PlaylistEntity> activePlaylist = new MutableLiveData<>();
    /** Per-group item counts that the films screen shows next to its groups. */
    public final MutableLiveData<Map<Long, Integer>> groupCounts = new MutableLiveData<>();

    private SessionManager2(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = app.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        this.db = AppDatabase.getInstance(app);
        accessState.postValue(getUserId());
        sessionState.postValue(getPlaylistId());
        loadActivePlaylist(getPlaylistId());
    }

    public static SessionManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionManager2.class) {
                if (instance == null) {
                    instance = new SessionManager2(context);
                }
            }
        }
        return instance;
    }

    public static SessionManager2 get(Context context) {
        return getInstance(context);
    }

    public static SessionManager2 create(Context context) {
        return getInstance(context);
    }

    public static SessionManager2 from(Context context) {
        return getInstance(context);
    }

    public static long readLongPref(SharedPreferences prefs, String key) {
        return prefs.getLong(key, NO_ID);
    }

    public long getUserId() {
        return readLongPref(prefs, "activeUserId");
    }

    public long getPlaylistId() {
        return readLongPref(prefs, "activePlaylistId");
    }

    /** Profiles are users: the profile id is the active user id. */
    public long getProfileId() {
        return getUserId();
    }

    public long getActiveUserId() {
        return getUserId();
    }

    public long getActivePlaylistId() {
        return getPlaylistId();
    }

    /** Recovers a usable session from what is remembered, on the executor. */
    public CompletableFuture<LoginResult> restoreSession() {
        return CompletableFuture.completedFuture(this).thenCompose(new ResultMapper(10));
    }

    /** The session as a range: the active user id (start) and playlist id (end), -1 when unset. */
    public long getRangeStart() {
        return getUserId();
    }

    public long getRangeEnd() {
        return getPlaylistId();
    }

    public void setRange(long userId, long playlistId) {
        setActiveSession(userId, playlistId);
    }

    public boolean hasSession() {
        return getUserId() != NO_ID && getPlaylistId() != NO_ID;
    }

    public void setActiveUserId(long userId) {
        prefs.edit().putLong("activeUserId", userId).apply();
        accessState.postValue(userId);
    }

    public void setActivePlaylistId(long playlistId) {
        prefs.edit().putLong("activePlaylistId", playlistId).apply();
        sessionState.postValue(playlistId);
        loadActivePlaylist(playlistId);
    }

    /** Same as setActivePlaylistId, under the name the profile screen's playlist choice uses. */
    public void setActivePlaylist(long playlistId) {
        setActivePlaylistId(playlistId);
    }

    public void setUserId(long userId) {
        setActiveUserId(userId);
    }

    /** Makes the profile and its playlist the session. */
    public void setActiveSession(long userId, long playlistId) {
        setActiveUserId(userId);
        setActivePlaylistId(playlistId);
    }

    /**
     * Makes the playlist active for the active user after checking that the user owns it; a
     * foreign or missing playlist falls back to the user's first one. Runs on the caller's thread,
     * which must not be the main thread.
     */
    public void setPlaylistId(long playlistId) {
        new SessionTaskRunnable(this, playlistId, 7).run();
    }

    /** Activates the user's first playlist, or none when the user has no playlist. */
    public void selectFirstPlaylist(long userId) {
        List<PlaylistEntity> playlists = db.playlistDao().getPlaylistsByUserOwner(userId);
        if (playlists == null || playlists.isEmpty()) {
            setActivePlaylistId(NO_ID);
            return;
        }
        long firstId = playlists.get(0).getPlaylistId();
        db.playlistDao().setActiveForUser(userId, firstId);
        setActivePlaylistId(firstId);
    }

    public void saveLastGroup(long playlistId, long groupId) {
        prefs.edit().putLong("last_group_" + playlistId, groupId).apply();
    }

    public void saveLastGroupId(long userId, long groupId) {
        prefs.edit().putLong("last_group_user_" + userId, groupId).apply();
    }

    /** The channel group last selected in this playlist; -1 when none, -999 for the favourites. */
    public long getSelectedGroupId(long playlistId) {
        return prefs.getLong("selected_group_" + playlistId, NO_ID);
    }

    public void saveSelectedGroupId(long playlistId, Long groupId) {
        prefs.edit().putLong("selected_group_" + playlistId, groupId != null ? groupId : NO_ID).apply();
    }

    private void loadActivePlaylist(long playlistId) {
        if (playlistId == NO_ID) {
            activePlaylist.postValue(null);
            return;
        }
        executor.execute(() -> {
            try {
                activePlaylist.postValue(db.playlistDao().getPlaylistById(playlistId));
            } catch (Exception e) {
                Log.e("SessionManager", "Lecture de la playlist active impossible", e);
                activePlaylist.postValue(null);
            }
        });
    }
}
