package app.playlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.workers.UpdateStageOutcome;
import com.oscar.flix.R;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.net.ApiCredentials;
import app.ui.DeferredTaskRunnable;
import engine.EpgUpdater;
import model.UpdateOptions;
import model.UpdateType;
import update.ProgressListener;
import update.SyncContext;
import update.UpdateServiceLogic;

/**
 * The import of the onboarding's playlist, on the activity's executor: the Xtream login check, the
 * owner (the new profile, the session's user, or a first profile created here), the playlist row,
 * then its content (an M3U playlist in one pass, an Xtream one films, series and channels) and,
 * on a first run, its guide. A playlist whose import failed is removed again, with the first
 * profile created for it. DeferredTaskRunnable kind 23 then hands the outcome to the activity
 * (DispatchTask kind 26).
 */
public final class LoadM3UTask implements ProgressListener {
    private static final String TAG = "LoadM3UTask";

    public final AppIntroActivity activity;
    public final AppDatabase database;
    /** True while the import may go on; cleared to stop it. */
    public volatile boolean running;
    public boolean shouldStop;
    public boolean wasContentProcessed;
    public long currentUserId = -1L;
    public long playlistId = -1L;

    public LoadM3UTask(AppIntroActivity activity) {
        this.activity = activity;
        this.database = activity.database;
    }

    public void execute(M3UTaskParams params) {
        running = true;
        activity.executor.execute(() -> {
            boolean success = false;
            try {
                success = load(params);
            } catch (Exception e) {
                Log.e(TAG, "Import failed", e);
                onItemState(activity.getString(R.string.error_import_playlist_failed) + " " + e.getMessage(), false);
            } finally {
                shouldStop = !running;
                running = false;
                new DeferredTaskRunnable(this, success, 23).run();
            }
        });
    }

    private boolean load(M3UTaskParams params) throws Exception {
        Context context = activity.getApplicationContext();
        ApiCredentials api = null;
        if ("id".equals(params.type)) {
            api = new ApiCredentials(params.url, params.username, params.password);
            onProgress(5, activity.getString(R.string.text_verification_identifiants));
            try {
                api.authenticate().get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                onItemState(activity.getString(R.string.error_xtream_login_failed), false);
                return false;
            }
        }
        currentUserId = resolveUser();
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.setUserOwnerId(currentUserId);
        playlist.setName(params.name);
        playlist.setType(params.type);
        playlist.setServerUrl(params.url);
        playlist.setUsername(params.username);
        playlist.setPassword(params.password);
        playlist.setEpgUrl(params.epgUrl);
        playlist.setAddedDate(new Date());
        playlist.setActive(database.playlistDao().getActivePlaylistByUserOwner(currentUserId) == null);
        playlistId = database.playlistDao().insertPlaylist(playlist);
        playlist.setPlaylistId(playlistId);

        boolean imported = importContent(context, database, playlist, api, this);
        wasContentProcessed = imported;
        if (!imported || !running) {
            database.playlistDao().deleteById(playlistId);
            // A failed first load leaves no profile behind.
            if (activity.createdDefaultUser) {
                database.userDao().deleteById(currentUserId);
                activity.createdDefaultUser = false;
            }
            return false;
        }
        playlist.setLastUpdateDate(new Date());
        database.playlistDao().updatePlaylist(playlist);
        // A first run makes the new profile and playlist the session; a new profile gets its
        // session from AddEditProfileActivity, an added playlist leaves the session alone.
        if (activity.newProfileId == -1L && !activity.isAdditionalPlaylist) {
            activity.sessionManager.setActiveUserId(currentUserId);
            activity.sessionManager.setActivePlaylistId(playlistId);
            // The guide of the first playlist comes with it (the engine's EPG stage).
            UpdateStageOutcome guide = new EpgUpdater(context).runStage(UpdateType.EPG, new UpdateOptions(), null);
            Log.d(TAG, "EPG: " + guide);
        }
        return true;
    }

    /**
     * Imports the content of a stored playlist: an M3U playlist in one pass (SyncContext), taking
     * the guide address of its header when it has none, an Xtream one (api set) films, series and
     * channels (UpdateServiceLogic). The caller stores the playlist afterwards.
     */
    public static boolean importContent(Context context, AppDatabase database, PlaylistEntity playlist, ApiCredentials api, ProgressListener listener) {
        long userId = playlist.getUserOwnerId();
        long playlistId = playlist.getPlaylistId();
        if (api == null) {
            SyncContext sync = new SyncContext(context, database, userId, playlistId);
            boolean imported = sync.syncPlaylist(playlist.getServerUrl(), new UpdateOptions(), listener);
            // A guide named in the playlist's header serves a playlist given none of its own.
            if (imported && TextUtils.isEmpty(playlist.getEpgUrl())) {
                playlist.setEpgUrl(sync.epgUrl);
            }
            return imported;
        }
        ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
        try {
            UpdateServiceLogic logic = new UpdateServiceLogic(context, database, api, userId, playlistId, dbExecutor);
            return logic.updateFilms(listener) && logic.updateSeriesOptimized(listener) && logic.updateChannels(listener);
        } finally {
            dbExecutor.shutdown();
        }
    }

    /** The profile that gets the playlist; the first profile is created when there is none. */
    private long resolveUser() {
        long userId = activity.newProfileId != -1L ? activity.newProfileId : activity.sessionManager.getUserId();
        if (userId != -1L && database.userDao().findById(userId) != null) {
            return userId;
        }
        List<UserEntity> users = database.userDao().getAll();
        if (!users.isEmpty()) {
            return users.get(0).getUserId();
        }
        UserEntity user = new UserEntity();
        user.setName(activity.getString(R.string.btn_profil_principal));
        user.setAvatar("profil6");
        user.setCreatedAt(new Date());
        long id = database.userDao().insert(user);
        activity.createdDefaultUser = true;
        return id;
    }

    @Override
    public void onProgress(int percent, String message) {
        if (message != null) {
            activity.runOnUiThread(() -> activity.showProgress(percent + "% " + message));
        }
    }

    @Override
    public boolean isCancelled() {
        return !running;
    }

    @Override
    public void onItemState(String status, boolean isSuccess) {
        if (!isSuccess && status != null) {
            activity.runOnUiThread(() -> activity.showError(status, true));
        }
    }
}
