/*
 * Runs one of many small, unrelated jobs from a single Runnable: each instance stores an int kind
 * and three untyped slots (target, extra, arg), and run() switches on kind and casts the slots to
 * the types that branch expects. The creator must fill the slots in the exact shape the chosen
 * branch reads, or run() fails with a ClassCastException or NullPointerException. The jobs cover
 * EPG entry opening, film-list filtering and detail launch, group and session handling, subtitle
 * selection and progress broadcasts in the player, onboarding playlist dialogs, a latch-guarded
 * playlist count, QR data forwarding and an EPG heartbeat loop. Some branches touch views and
 * others block or query the database, so the caller has to pick the thread.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ImmutableList;
import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpgFragment;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GroupVisibilityListFragment;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.PreferencesFragment;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

import app.net.ApiCredentials;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.epg.FilmCardBinder;
import cards.FilmCardListener;
import app.ui.TrackPair;
import androidx.appcompat.app.AlertDialog;
import org.threeten.bp.LocalDate;
import intro.DialogDismissListener;
import intro.FirstSetupConfirmListener;
import app.playlist.LoadM3UTask;
import intro.PlaylistListClickListener;
import app.listener.ListenerAdapter;
import app.data.GroupCacheStore;
import app.session.LoginResult;
import app.session.SessionManager2;
import app.customgroups.TrialFocusRunnable;
import engine.EpgUpdater;
import app.util.BitmapCache;
import app.util.HttpsFallback;
import app.util.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runnable that performs one of several small UI or background jobs, selected by {@link #kind}.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); the values 0, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 18,
     * 20 and 24 to 28 have their own cases, and any other value falls to the default branch, which
     * treats target as a View.
     */
    public final int kind;
    /**
     * Untyped payload slots whose meaning depends entirely on kind; the constructors take them in
     * different parameter orders, so the branch that reads them decides which value belongs in
     * which slot.
     */
    public final Object target, arg, extra;

    /**
     * Parameter order is kind, target, extra, then a String arg, for branches whose arg is a text
     * value such as a label, URL or media id.
     */
    public DispatchTask(int kind, Object target, Object extra, String arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    /**
     * Fixes kind to 10 and lays the slots out as case 10 reads them: the names array in target,
     * the name to find in arg and the list to focus in extra.
     */
    public DispatchTask(PreferencesFragment preferencesFragment, String[] names, String name, RecyclerView recyclerView) {
        this.kind = 10;
        this.target = names;
        this.arg = name;
        this.extra = recyclerView;
    }

    /**
     * Takes kind last and arg as a plain Object, for branches whose arg is a Boolean, Long,
     * Intent, dialog, list or latch rather than a String.
     */
    public DispatchTask(Object target, Object extra, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    /**
     * Runs for kind 26 once a playlist load finishes: target is the LoadM3UTask, extra the loaded
     * PlaylistEntity (null when none was produced) and arg the success flag. With no playlist it
     * finishes the onboarding sequence at once; otherwise it picks between finishing directly, the
     * playlist naming dialog and the first-user setup dialog, based on the activity's
     * additional-playlist, prompt, new-profile and default-user state.
     */
    private final void handlePlaylistLoaded() {
        LoadM3UTask loadM3UTask = (LoadM3UTask) this.target;
        PlaylistEntity playlistEntity = (PlaylistEntity) this.extra;
        Boolean success = (Boolean) this.arg;
        if (playlistEntity != null) {
            StringBuilder sb = new StringBuilder("DEBUG: createdDefaultUserInThisTask=");
            AppIntroActivity appIntroActivity = loadM3UTask.activity;
            sb.append(appIntroActivity.createdDefaultUser);
            sb.append(", currentUserId=");
            sb.append(loadM3UTask.currentUserId);
            sb.append(", success=");
            sb.append(success);
            sb.append(", shouldStop=");
            sb.append(loadM3UTask.shouldStop);
            sb.append(", wasContentProcessed=");
            androidx.media3.exoplayer.analytics.InlineHelpers.logAppended(sb, loadM3UTask.wasContentProcessed, "LoadM3UTask");
            // The three flags are read once here and passed unchanged to whichever of
            // finishSequence, the naming dialog or the setup dialog runs, so every path sees the
            // same values.
            boolean isAdditional = appIntroActivity.isAdditionalPlaylist;
            boolean wasContentProcessed = loadM3UTask.wasContentProcessed;
            boolean shouldStop = loadM3UTask.shouldStop;
            // An additional playlist with promptForAdditional false skips every dialog; with the
            // prompt on, it falls into the next branch instead.
            if (isAdditional && !appIntroActivity.promptForAdditional) {
                Log.d("LoadM3UTask", "Additional playlist - finishing directly without dialogs");
                loadM3UTask.activity.finishSequence(success, shouldStop, playlistEntity, loadM3UTask.playlistId, wasContentProcessed);
            } else if (appIntroActivity.newProfileId == -1 || isAdditional) {
                long currentUserId = loadM3UTask.currentUserId;
                // The setup dialog needs both a default user created in this run and a known user
                // id; for example createdDefaultUser true but currentUserId -1 still shows only
                // the naming dialog.
                if (!appIntroActivity.createdDefaultUser || currentUserId == -1) {
                    Log.d("LoadM3UTask", "Affichage du dialogue de nommage playlist uniquement");
                    loadM3UTask.activity.showPlaylistNamingDialog(playlistEntity, success, shouldStop, wasContentProcessed);
                } else {
                    Log.d("LoadM3UTask", "Affichage du dialogue de configuration utilisateur");
                    AppIntroActivity setupActivity = loadM3UTask.activity;
                    long playlistId = playlistEntity.getPlaylistId();
                    // A finishing or destroyed activity cannot show a dialog, so the sequence ends
                    // here; this path passes the entity's own playlist id rather than the task's
                    // playlistId field.
                    if (setupActivity.isFinishing() ? true : setupActivity.isDestroyed()) {
                        Log.w("AppIntroActivity", "Activity not ready to show first user setup dialog, finishing sequence directly");
                        setupActivity.finishSequence(success, shouldStop, playlistEntity, playlistId, wasContentProcessed);
                    } else {
                        // Closes any dialogs the activity already has open before this
                        // non-cancelable one is added on top.
                        setupActivity.dismissOpenDialogs();
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(setupActivity);
                        View inflate = setupActivity.getLayoutInflater().inflate(R.layout.dialog_first_user_setup, null);
                        alertDialogBuilder.setView(inflate);
                        TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.etFirstProfileName);
                        TextInputLayout textInputLayout = (TextInputLayout) inflate.findViewById(R.id.tilFirstProfileName);
                        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.rvFirstAvatars);
                        Button button = (Button) inflate.findViewById(R.id.btnConfirmFirstSetup);
                        // Pre-fills the profile name from a string resource, and the avatar index
                        // 0 points at the first drawable of the list built next.
                        textInputEditText.setText(setupActivity.getString(R.string.btn_profil_principal));
                        setupActivity.selectedAvatarIndex = 0;
                        // Twenty-one avatar drawables in display order; index 0 is profil6, and
                        // the adapter positions follow this list exactly.
                        ArrayList arrayList = new ArrayList(Arrays.asList(Integer.valueOf(R.drawable.profil6), Integer.valueOf(R.drawable.profil8), Integer.valueOf(R.drawable.profil9), Integer.valueOf(R.drawable.profil10), Integer.valueOf(R.drawable.profil11), Integer.valueOf(R.drawable.profil12), Integer.valueOf(R.drawable.profil13), Integer.valueOf(R.drawable.profil14), Integer.valueOf(R.drawable.profil15), Integer.valueOf(R.drawable.profil16), Integer.valueOf(R.drawable.profil17), Integer.valueOf(R.drawable.profil18), Integer.valueOf(R.drawable.profil20), Integer.valueOf(R.drawable.profil21), Integer.valueOf(R.drawable.profil22), Integer.valueOf(R.drawable.profil23), Integer.valueOf(R.drawable.profil1), Integer.valueOf(R.drawable.profil2), Integer.valueOf(R.drawable.profil3), Integer.valueOf(R.drawable.profil4), Integer.valueOf(R.drawable.profil5)));
                        PlaylistListClickListener playlistListClickListener = new PlaylistListClickListener(setupActivity, 2);
                        // The adapter is kept on the activity's avatarAdapter field so code
                        // outside this method, such as the click listener given the activity, can
                        // reach it.
                        setupActivity.avatarAdapter = new ChoiceAdapter(arrayList, playlistListClickListener);
                        // A horizontal, non-reversed row of avatars; setHasFixedSize tells the
                        // list its own size does not depend on the adapter contents.
                        recyclerView.setLayoutManager(new LinearLayoutManager(setupActivity, LinearLayoutManager.HORIZONTAL, false));
                        recyclerView.setAdapter(setupActivity.avatarAdapter);
                        recyclerView.setHasFixedSize(true);
                        androidx.appcompat.app.AlertDialog create = alertDialogBuilder.create();
                        // The created dialog is kept on the activity's firstSetupDialog field,
                        // where code outside this method can reach it.
                        setupActivity.firstSetupDialog = create;
                        // getWindow can be null before the dialog is shown, hence the check; a
                        // transparent window background leaves only the inflated layout's own
                        // background visible.
                        if (create.getWindow() != null) {
                            create.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        // The confirm listener receives the name field and its layout, the user
                        // id, the dialog itself and every value finishSequence needs, so it can
                        // complete the flow from the click.
                        button.setOnClickListener(new FirstSetupConfirmListener(setupActivity, textInputEditText, textInputLayout, currentUserId, create, playlistEntity, success, shouldStop, wasContentProcessed));
                        // Not cancelable, so a back press or an outside touch cannot skip the
                        // profile step; the dismiss listener still runs whenever the dialog is
                        // closed by code.
                        create.setCancelable(false);
                        create.setOnDismissListener(new DialogDismissListener(setupActivity, 1));
                        create.show();
                        // Focus goes to the name field after show(), so the view is attached when
                        // it takes focus.
                        textInputEditText.requestFocus();
                    }
                }
            } else {
                Log.d("LoadM3UTask", "New profile - showing playlist naming dialog");
                loadM3UTask.activity.showPlaylistNamingDialog(playlistEntity, success, shouldStop, wasContentProcessed);
            }
        } else {
            // No playlist entity was produced, so no dialog is shown and the sequence finishes
            // with a null entity and the task's own playlistId.
            AppIntroActivity introActivity = loadM3UTask.activity;
            boolean shouldStop = loadM3UTask.shouldStop;
            introActivity.finishSequence(success, shouldStop, null, loadM3UTask.playlistId, loadM3UTask.wasContentProcessed);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                EpgFragment epgFragment = (EpgFragment) this.target;
                ProgramEntry programEntry = (ProgramEntry) this.extra;
                // The entry in extra wins; when it is null, the fragment's current selectedEntry
                // is used, and when both are null nothing happens.
                if (programEntry == null && (programEntry = epgFragment.selectedEntry) == null) return;
                EpgFragment.openEntry(epgFragment, programEntry, (String) this.arg);
                return;
            }
            case 2: {
                FilmsActivity filmsActivity = (FilmsActivity) this.target;
                GroupEntity groupEntity = (GroupEntity) this.extra;
                // The filter label prefers the custom name; a group with customName null and
                // originalName "Action" is shown as "Action".
                filmsActivity.applyGroupFilter(groupEntity.getId(), groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName(), (String) this.arg);
                return;
            }
            case 3: {
                FilmsActivity filmsActivity = (FilmsActivity) this.target;
                FilmEntity filmEntity = (FilmEntity) this.extra;
                Intent intent = (Intent) this.arg;
                // Before leaving for the detail screen, records the focused row position so focus
                // can return there, and caches that row's thumbnail.
                View focusedChild = filmsActivity.recyclerView2.getFocusedChild();
                if (focusedChild != null) {
                    filmsActivity.lastFocusedPosition = filmsActivity.recyclerView2.getChildAdapterPosition(focusedChild);
                    ImageView thumbnail = (ImageView) focusedChild.findViewById(R.id.ivFilmThumbnail);
                    if (thumbnail != null) {
                        Drawable drawable = thumbnail.getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            // A recycled bitmap cannot be copied, so it is skipped and the cache
                            // entry for this film is left as it was.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // Keep a copy of the thumbnail for the details screen
                                BitmapCache bitmapCache = BitmapCache.instance;
                                int streamId = filmEntity.id;
                                if (!bitmap.isRecycled()) {
                                    Bitmap.Config config = bitmap.getConfig();
                                    // getConfig can return null for some bitmaps, and copy needs a
                                    // concrete config, so ARGB_8888 is used instead.
                                    if (config == null) {
                                        config = Bitmap.Config.ARGB_8888;
                                    }
                                    // copy returns a new, immutable bitmap (false), so the cached
                                    // image is a separate object from the one the ImageView holds.
                                    Bitmap copy = bitmap.copy(config, false);
                                    if (copy != null) {
                                        synchronized (bitmapCache.bitmaps) {
                                            // Keyed by the film id as text, so film id 42 is
                                            // stored under "42"; the map is locked because other
                                            // threads may read or write it.
                                            bitmapCache.bitmaps.put(String.valueOf(streamId), copy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Clears dataLoader and sets returnedFromChild before starting the child activity
                // for result with request code 2.
                filmsActivity.dataLoader = null;
                filmsActivity.returnedFromChild = true;
                filmsActivity.startActivityForResult(intent, 2);
                return;
            }
            case 4: {
                FilmsActivity filmsActivity = (FilmsActivity) this.target;
                Boolean added = (Boolean) this.extra;
                String groupName = (String) this.arg;
                // The Boolean in extra is three-way: null means the add failed, true means it was
                // added, false means the content was already in the group.
                if (added == null) {
                    Toast.makeText(filmsActivity, filmsActivity.getString(R.string.custom_groups_add_to_group_error, groupName), 0).show();
                    return;
                } else if (added.booleanValue()) {
                    // AppCache is cleared before refreshContent so the refreshed list does not
                    // show cached data from before the add.
                    AppCache.clear();
                    Toast.makeText(filmsActivity, filmsActivity.getString(R.string.custom_groups_add_to_group_success, groupName), 0).show();
                    filmsActivity.refreshContent();
                    return;
                } else {
                    Toast.makeText(filmsActivity, R.string.custom_groups_toast_content_exists, 0).show();
                    return;
                }
            }
            case 5: {
                Long playlistId = (Long) this.extra;
                Long profileId = (Long) this.arg;
                FilmsActivity filmsActivity = (FilmsActivity) this.target;
                // Runs blocking database calls on the calling thread; every UI result is posted
                // through mainHandler instead of touching views directly.
                AppDatabase database = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                if (database == null) {
                    filmsActivity.mainHandler.post(new ErrorToastRunnable(filmsActivity, 8));
                    return;
                }
                PlaylistEntity playlistEntity = null;
                try {
                    // Any exception here is swallowed; if the lookup throws, clearSync does not
                    // run and playlistEntity stays null, which leads to the error path with code
                    // 12.
                    playlistEntity = database.playlistDao().getPlaylistById(playlistId);
                    database.playlistSyncMappingDao().clearSync(profileId);
                } catch (Exception ignored) {
                }
                // Only a playlist whose type equals "id" continues; a missing playlist and any
                // other type both post the same error runnable.
                if (playlistEntity == null || !"id".equals(playlistEntity.getType())) {
                    filmsActivity.mainHandler.post(new ErrorToastRunnable(filmsActivity, 12));
                    return;
                }
                String serverUrl = playlistEntity.getServerUrl();
                String username = playlistEntity.getUsername();
                String password = playlistEntity.getPassword();
                // All three credentials must be non-null before a reload is posted; an empty
                // string still passes this check.
                if (serverUrl == null || username == null || password == null) {
                    filmsActivity.mainHandler.post(new ErrorToastRunnable(filmsActivity, 11));
                    return;
                } else {
                    // The reload runs as a FilmsLoadTask on the main handler, built from the
                    // stored server URL, username and password.
                    filmsActivity.mainHandler.post(new FilmsLoadTask(filmsActivity, serverUrl, username, password, 1));
                    return;
                }
            }
            case 7: {
                GroupVisibilityListFragment groupVisibilityListFragment = (GroupVisibilityListFragment) this.target;
                Map map = (Map) this.extra;
                // A null map is treated as empty, so the cache entry below is always written.
                if (map == null) {
                    map = Collections.emptyMap();
                }
                GroupCacheStore groupCacheStore = GroupCacheStore.getInstance(groupVisibilityListFragment.requireContext());
                ((ConcurrentHashMap) groupCacheStore.visibilityCache).put(GroupCacheStore.cacheKey(groupVisibilityListFragment.userId, groupVisibilityListFragment.playlistId), new ConcurrentHashMap<>(map));
                // A null adapter means the list is not set up, so only the cache changes.
                if (groupVisibilityListFragment.adapter == null) {
                    return;
                }
                // Replaces the whole group list with the one in arg, then refreshes the adapter,
                // the selection state and the shown state (6 for an empty list, 5 otherwise).
                ArrayList groups = groupVisibilityListFragment.groups;
                groups.clear();
                groups.addAll((ArrayList) this.arg);
                groupVisibilityListFragment.adapter.notifyDataSetChanged();
                groupVisibilityListFragment.updateSelectionState();
                groupVisibilityListFragment.showState(groups.isEmpty() ? 6 : 5);
                return;
            }
            case 9: {
                M3ULoadingActivity m3ULoadingActivity = (M3ULoadingActivity) this.target;
                // Shows the profile-save error, closes the dialog in extra and reports a failed
                // completion to the presenter with no playlist and id -1.
                Toast.makeText(m3ULoadingActivity, m3ULoadingActivity.getString(R.string.toast_erreur_lors_de_la_sauvegarde_du_profil), 0).show();
                ((androidx.appcompat.app.AlertDialog) this.extra).dismiss();
                PlaylistPresenter playlistPresenter = (PlaylistPresenter) this.arg;
                playlistPresenter.onComplete(false, false, null, -1L, false);
                return;
            }
            case 10: {
                String[] names = (String[]) this.target;
                int position = -1;
                // Case-insensitive linear search where the first match wins; for names {"Light",
                // "Dark"} and arg "dark", position becomes 1.
                for (int index = 0; index < names.length; index++) {
                    if (names[index].equalsIgnoreCase((String) this.arg)) {
                        position = index;
                        break;
                    }
                }
                // No match leaves position at -1, and focus is not changed.
                if (position >= 0) {
                    RecyclerView recyclerView = (RecyclerView) this.extra;
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                    // findViewHolderForAdapterPosition returns null when that row is not laid out,
                    // so focus goes to the list itself.
                    if (viewHolder != null) {
                        viewHolder.itemView.requestFocus();
                        return;
                    } else {
                        recyclerView.requestFocus();
                        return;
                    }
                }
                return;
            }
            case 11: {
                SplashActivity splashActivity = (SplashActivity) this.target;
                // Hands the login result in extra and the text in arg to the splash screen
                // unchanged.
                splashActivity.handleLoginResult((LoginResult) this.extra, (String) this.arg);
                return;
            }
            case 12: {
                SplashActivity splashActivity = (SplashActivity) this.target;
                Throwable error = (Throwable) this.extra;
                // An initialization error always wins and starts recovery with "init_exception",
                // whatever the flag in arg says.
                if (error != null) {
                    Log.e("SplashActivity", "Erreur d'initialisation de la session", error);
                    splashActivity.recoverSession("init_exception");
                    return;
                }
                Boolean sessionValid = (Boolean) this.arg;
                // Boolean.TRUE.equals also treats a null flag as false, so a null result takes the
                // "init_invalid" recovery branch.
                if (Boolean.TRUE.equals(sessionValid) && splashActivity.sessionManager != null && splashActivity.sessionManager.hasSession()) {
                    Log.d("SplashActivity", "⚡ COLD BOOT: Navigation ultra-rapide");
                    if (splashActivity.sessionManager == null) {
                        splashActivity.sessionManager = SessionManager2.getInstance(splashActivity.getApplicationContext());
                    }
                    long userId = splashActivity.sessionManager.getUserId();
                    long playlistId = splashActivity.sessionManager.getPlaylistId();
                    // Either id being -1 means the stored session is incomplete, so recovery
                    // starts instead of navigation.
                    if (userId == -1 || playlistId == -1) {
                        Log.w("SplashActivity", "Session invalide détectée à chaud - tentative de récupération");
                        splashActivity.recoverSession("fast_check_missing_session");
                        return;
                    }
                    // The splash timeout is cancelled before navigating so it cannot fire after
                    // this branch has already moved on.
                    splashActivity.cancelTimeout();
                    Log.d("SplashActivity", "⚡ Session valide détectée - Navigation immédiate vers FilmsActivity");
                    if (splashActivity.navigationState != 2) {
                        splashActivity.navigationState = 2;
                    }
                    splashActivity.navigateToMain(true);
                    return;
                } else {
                    Log.w("SplashActivity", "Session initiale invalide ou incomplète (sessionValid=" + sessionValid + ")");
                    splashActivity.recoverSession("init_invalid");
                    return;
                }
            }
            case 13: {
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.target;
                String episodeId = (String) this.arg;
                EpisodeProgressEntity episodeProgressEntity = (EpisodeProgressEntity) this.extra;
                // Broadcasts a reset of the episode's progress to local receivers: progress 0 and
                // not watched, while the duration is kept from the stored entity.
                Intent intent = new Intent("episode_progress_updated");
                intent.putExtra("episodeId", episodeId);
                intent.putExtra("progress", 0L);
                intent.putExtra("duration", episodeProgressEntity.getDuration());
                intent.putExtra("isWatched", false);
                LocalBroadcastManager.getInstance(videoPlayerActivity).sendBroadcast(intent);
                return;
            }
            case 14: {
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.target;
                // Without a player there is nothing to attach the subtitle to, so the result is
                // dropped.
                if (videoPlayerActivity.player != null) {
                    String currentMediaId = videoPlayerActivity.getCurrentMediaId();
                    String mediaId = (String) this.arg;
                    // Only apply the subtitle if the same media is still playing
                    if (TextUtils.equals(mediaId, currentMediaId)) {
                        videoPlayerActivity.externalSubtitle = (MediaItem.SubtitleConfiguration) this.extra;
                        // Stores the subtitle and the media id it belongs to before applying it,
                        // so the player keeps the subtitle tied to this media.
                        videoPlayerActivity.externalSubtitleKey = mediaId;
                        videoPlayerActivity.applyExternalSubtitle(videoPlayerActivity.externalSubtitle);
                        Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.opensubtitles_subtitles_added), 0).show();
                        return;
                    }
                    return;
                }
                return;
            }
            case 15: {
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.target;
                // Each entry is a TrackPair whose first holds a set of acceptable language codes
                // and whose second holds a preferred language; entries are tried in order and the
                // first one that ends in a selection, a kept selection or disabling stops the
                // search.
                ArrayList preferences = (ArrayList) this.extra;
                if (!preferences.isEmpty()) {
                    // Try each language preference in order until a subtitle track is selected
                    for (int index = 0; index < preferences.size(); index++) {
                        TrackPair trackPair = (TrackPair) preferences.get(index);
                        if (trackPair == null || trackPair.first == null) {
                            continue;
                        }
                        Set languages = (Set) trackPair.first;
                        if (languages.isEmpty()) {
                            continue;
                        }
                        // Only the last preference may disable subtitles when a forced track is
                        // all that is selected; earlier entries leave that choice to later ones.
                        boolean isLast = index == preferences.size() - 1;
                        String language = (String) trackPair.second;
                        Player player = videoPlayerActivity.player;
                        if (player == null) {
                            continue;
                        }
                        // The label in arg is compared on SDH-ness only: a null label accepts both
                        // SDH and plain tracks.
                        String label = (String) this.arg;
                        try {
                            Tracks currentTracks = player.getCurrentTracks();
                            if (currentTracks == null) {
                                continue;
                            }
                            boolean matched = false;
                            boolean forcedSelected = false;
                            Iterator<Tracks.Group> groups = currentTracks.getGroups().listIterator(0);
                            groupLoop:
                            while (groups.hasNext()) {
                                Tracks.Group group = groups.next();
                                // Type 3 is the text track type in media3, so only subtitle groups
                                // are inspected.
                                if (group.getType() != 3) {
                                    continue;
                                }
                                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                    if (!group.isTrackSelected(trackIndex)) {
                                        continue;
                                    }
                                    Format trackFormat = group.getTrackFormat(trackIndex);
                                    // A selected forced track is only noted and never counts as a
                                    // match for the wanted language.
                                    if (VideoPlayerActivity.isForcedTrack(trackFormat)) {
                                        forcedSelected = true;
                                        continue;
                                    }
                                    if (languages.isEmpty() || trackFormat == null) {
                                        continue;
                                    }
                                    // A selected track matches when any alias of its language is
                                    // in the wanted set and its SDH-ness agrees with the label;
                                    // for example, if the aliases of "fr" include "fre" and the
                                    // set holds "fre", that track matches.
                                    Iterator aliases = VideoPlayerActivity.languageAliases(trackFormat.language).iterator();
                                    while (aliases.hasNext()) {
                                        if (!languages.contains((String) aliases.next())) {
                                            continue;
                                        }
                                        // An SDH mismatch stops checking this track's aliases, and
                                        // the scan moves on to the next selected track.
                                        if (VideoPlayerActivity.isSdhLabel(trackFormat.label) != VideoPlayerActivity.isSdhLabel(label) && label != null) {
                                            break;
                                        }
                                        matched = true;
                                        break groupLoop;
                                    }
                                }
                            }
                            // A matching subtitle track is already selected
                            if (matched && !languages.isEmpty()) {
                                return;
                            }
                            // Asks the player activity for the best text track for this language
                            // set, preferred language and label; the result pairs a track group
                            // with a track index.
                            TrackPair candidate = languages.isEmpty() ? null : VideoPlayerActivity.findSubtitleTrack(currentTracks, languages, language, label);
                            if (candidate != null) {
                                Tracks.Group candidateGroup = (Tracks.Group) candidate.first;
                                Integer candidateIndex = (Integer) candidate.second;
                                Format candidateFormat = candidateGroup.getTrackFormat(candidateIndex);
                                // The candidate's own language wins when it has one; otherwise the
                                // preference's language, or an empty string when that is empty,
                                // becomes the preferred text language.
                                if (!TextUtils.isEmpty(candidateFormat.language)) {
                                    language = candidateFormat.language;
                                } else if (TextUtils.isEmpty(language)) {
                                    language = "";
                                }
                                TrackSelectionOverride override = new TrackSelectionOverride(candidateGroup.getMediaTrackGroup(), ImmutableList.of(candidateIndex));
                                // Clears earlier text overrides, enables text tracks and pins the
                                // chosen track, so this override replaces any previous subtitle
                                // choice.
                                TrackSelectionParameters.Builder builder = videoPlayerActivity.player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(3).setTrackTypeDisabled(3, false).setOverrideForType(override);
                                TrackSelectionParameters parameters = builder.setPreferredTextLanguage(!TextUtils.isEmpty(language) ? language : "").setPreferredTextRoleFlags(192).setSelectUndeterminedTextLanguage(false).build();
                                videoPlayerActivity.player.setTrackSelectionParameters(parameters);
                                return;
                            }
                            // When no preference finds a track and only a forced track was
                            // selected, text tracks are turned off on the last entry instead of
                            // leaving the forced track on.
                            if (candidate == null && forcedSelected && isLast) {
                                TrackSelectionParameters parameters = videoPlayerActivity.player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(3).setTrackTypeDisabled(3, true).build();
                                videoPlayerActivity.player.setTrackSelectionParameters(parameters);
                                return;
                            }
                        } catch (Exception e) {
                            // A failure for one preference is logged and the loop moves on to the
                            // next entry rather than ending the job.
                            Log.w("VideoPlayerActivity", "[SUBTITLES] Impossible d'auto-sélectionner les sous-titres", e);
                        }
                    }
                    return;
                }
                return;
            }
            case 16: {
                // Title and subtitle are each set only when both the view and the text are
                // non-null, so a null text leaves the earlier text in place.
                VideoPlayerActivity_TV videoPlayerActivityTv = (VideoPlayerActivity_TV) this.target;
                TextView titleView = videoPlayerActivityTv.titleView;
                if (titleView != null) {
                    String title = (String) this.arg;
                    if (title != null) {
                        titleView.setText(title);
                    }
                }
                TextView subtitleView = videoPlayerActivityTv.subtitleView;
                if (subtitleView != null) {
                    String subtitle = (String) this.extra;
                    if (subtitle != null) {
                        subtitleView.setText(subtitle);
                        return;
                    }
                    return;
                }
                return;
            }
            case 18: {
                List entries = (ArrayList) this.extra;
                int selected = -1;
                // Finds the first entry whose track is currently selected in its group.
                for (int index = 0; index < entries.size(); index++) {
                    TrackItem trackEntry = (TrackItem) entries.get(index);
                    if (trackEntry.group.isTrackSelected(trackEntry.trackIndex)) {
                        selected = index;
                        break;
                    }
                }
                // With no selected entry, selected stays -1 and max clamps it to row 0, so the
                // first row gets focus.
                int max = Math.max(0, selected);
                RecyclerView recyclerView = (RecyclerView) this.arg;
                if (recyclerView.getLayoutManager() != null) {
                    View view = recyclerView.getLayoutManager().findViewByPosition(max);
                    // findViewByPosition returns null for a row that is not laid out; focus then
                    // goes to the list itself.
                    if (view != null) {
                        view.requestFocus();
                        return;
                    } else {
                        recyclerView.requestFocus();
                        return;
                    }
                }
                return;
            }
            case 20: {
                // Both PIN fields are cleared before the dialog closes; dismiss runs only while
                // the dialog is still showing.
                com.bumptech.glide.ParentalPinDialogs.clearPin((EditText) this.target);
                com.bumptech.glide.ParentalPinDialogs.clearPin((EditText) this.extra);
                AlertDialog appDialog = (AlertDialog) this.arg;
                if (appDialog.isShowing()) {
                    appDialog.dismiss();
                    return;
                }
                return;
            }
            case 24: {
                // Blocks the calling thread until the AtomicBoolean in extra turns false, sending
                // a heartbeat for the worker id in arg about every 15 seconds.
                EpgUpdater epgUpdater = (EpgUpdater) this.target;
                // Heartbeat every 15 seconds while the worker is still running
                while (((AtomicBoolean) this.extra).get()) {
                    try {
                        Thread.sleep(15000L);
                        // The flag is read again after each sleep so no heartbeat is sent once the
                        // worker has stopped during the wait.
                        if (((AtomicBoolean) this.extra).get()) {
                            epgUpdater.sendHeartbeat((String) this.arg);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before leaving so code further up the thread
                        // can still see the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                String workerId = (String) this.arg;
                // Logs only the first eight characters of the worker id when the loop ends.
                Log.d("UpdateEngine", "\ud83d\udc93 EPG heartbeat thread stopped for worker " + workerId.substring(0, 8));
                return;
            }
            case 25: {
                AppIntroActivity appIntroActivity = (AppIntroActivity) this.target;
                String url = (String) this.arg;
                // Only the sanitized form of the resolved URL goes to the log, and the raw URL
                // together with extra goes on to processUrl.
                Log.d("AppIntroActivity", "[PROCESS URL] Short URL resolved to: " + HttpsFallback.sanitize(url));
                appIntroActivity.processUrl(url, (String) this.extra);
                return;
            }
            case 26:
                handlePlaylistLoaded();
                return;
            case 27: {
                AppDatabase appDatabase = (AppDatabase) this.target;
                AtomicBoolean hasPlaylists = (AtomicBoolean) this.extra;
                CountDownLatch countDownLatch = (CountDownLatch) this.arg;
                try {
                    // Stores whether at least one playlist exists; if the query throws, the flag
                    // keeps whatever value the caller set.
                    hasPlaylists.set(appDatabase.playlistDao().countPlaylists() > 0);
                } catch (Exception e) {
                    Log.w("OnboardingPreferences", "Synchronous playlist count failed", e);
                } finally {
                    // The latch is counted down in finally, so a thread waiting on it is released
                    // even when the count fails.
                    countDownLatch.countDown();
                }
                return;
            }
            case 28: {
                ListenerAdapter listenerAdapter = (ListenerAdapter) this.target;
                String qrData = (String) this.extra;
                // The connection fragment is taken from the adapter's target; the QR data is in
                // extra and the optional extra text in arg.
                ConnectionMenuSlideFragment connectionMenuSlideFragment = (ConnectionMenuSlideFragment) listenerAdapter.target;
                String qrExtra = (String) this.arg;
                // Both branches pass the same values, since arg is null in the second one; any
                // exception from the listener is logged and goes no further.
                if (qrExtra != null) {
                    try {
                        connectionMenuSlideFragment.listener.onQRCodeDataReceived(qrData, qrExtra);
                        return;
                    } catch (Exception e) {
                        Log.e("ConnectionMenuSlideFragment", "Error calling listener.onQRCodeDataReceived", e);
                        return;
                    }
                }
                try {
                    connectionMenuSlideFragment.listener.onQRCodeDataReceived(qrData, null);
                    return;
                } catch (Exception e) {
                    Log.e("ConnectionMenuSlideFragment", "Error calling listener.onQRCodeDataReceived", e);
                    return;
                }
            }
            default: {
                // Makes the view focusable, also in touch mode, then after a 50 ms delay posts a
                // TrialFocusRunnable that receives the two buttons from extra and arg.
                View view = (View) this.target;
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.postDelayed(new TrialFocusRunnable((Button) this.extra, (Button) this.arg, 2), 50L);
                return;
            }
        }
    }
}
