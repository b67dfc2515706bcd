/*
 * Plays one film or episode at a time and stores its progress and watch history. onCreate reads
 * the intent and gives loading to a two-thread executor, with RelatedEpisodesLoader for episodes
 * and FilmLoadTask for films, or plays "videoUrl" directly; playUrl builds the ExoPlayer once,
 * with an audio sink that carries the delay processor, and queues the item at resumePositionMs. A
 * main-thread handler schedules the watchdog, the 30 s progress saver and the 5 s control hide,
 * and onDestroy clears it before releasing the player. The previous and next episodes come from
 * the current season's list, matched by currentEpisodeId. Track and subtitle choices go through
 * the player's track selection parameters or are replayed through playUrl.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.oscar.flix.R;

import app.ui.RelatedEpisodesLoader;
import app.ui.ActivityAction;
import app.ui.AutoplayRunnable;
import app.ui.FilmLoadTask;
import app.ui.PlaybackWatchdog;
import app.ui.PlayerControlClickListener;
import app.ui.PlayerEventListener2;
import app.ui.PlayerAnimationListener;
import app.ui.VideoPlayerRunnable;
import app.ui.EpisodePosterRunnable;
import app.ui.FirstFrameListener;
import app.ui.WatchHistorySaver;
import app.ui.PlaylistLoader;
import app.ui.SaveProgressTask;
import app.ui.TrackPair;
import app.ui.profileEffectProcessor;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VOD player for films and episodes (media3 ExoPlayer). Films arrive with "filmId" (and
 * "videoUrl"), episodes with "episodeId"/"serieId"; "start_position" and "should_resume" give the
 * resume point. Progress is saved on pause and on exit; passing the watched threshold marks the
 * item watched. Episodes report their progress by result and by the "episode_progress_updated"
 * broadcast.
 */
public class VideoPlayerActivity extends BaseActivity {

    private static final String TAG = "VideoPlayerActivity";

    /** Words that mark a forced subtitle track in its label. */
    public static final String[] forcedSubtitleKeywords = {"forced", "forcé", "forces", "forcés", "force"};
    /** Labels of the track types, in the order audio, subtitles, video. */
    public static final String[] TRACK_LABELS = {"audio", "subtitles", "video"};
    /** Encodings checked for passthrough: AC3, E-AC3, DTS, DTS-HD, TrueHD, AC4, E-AC3 JOC. */
    public static final int[] passthroughEncodings = {5, 6, 7, 8, 14, 17, 18};

    /**
     * Built lazily by playUrl and set back to null by applyAudioFallback and onDestroy, so every
     * use checks for null first.
     */
    public ExoPlayer player;
    public PlayerView playerView;
    public DefaultTrackSelector trackSelector;
    public AudioCapabilities audioCapabilities;
    public profileEffectProcessor audioEffectProcessor;
    /**
     * Attached to each new player in playUrl and detached before every release.
     */
    public final PlayerEventListener2 errorRecovery = new PlayerEventListener2(this);
    public final QualityController qualityController = new QualityController();

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same object as handler, under a second name.
     */
    public final Handler mainHandler = handler;
    /**
     * Two workers, so loads and saves can run at the same time and their completion order need not
     * follow their submission order.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public AppDatabase appDatabase;

    /**
     * bindFilmDetails reads film first and falls back to currentFilm; savePlaybackProgress saves
     * nothing for a film while film is null.
     */
    public FilmEntity film, currentFilm;
    public EpisodeEntity episode, currentEpisode;
    /** The episode playing, null for a film; OpenSubtitles and the certification label read it. */
    public EpisodeEntity currentMedia;
    public int filmId;
    public String currentEpisodeId;
    /** Series id of the playing episode (-1 when unknown). */
    public int retryCount = -1;
    /**
     * -1 marks an unknown id, and saveWatchHistory and saveEpisodeProgress write nothing while
     * userId or playlistId is -1; sessionId is a copy of userId.
     */
    public long userId = -1L, playlistId = -1L, sessionId = -1L;
    /**
     * Both become true when the intent carries "episodeId"; isSeries picks the episode paths
     * throughout.
     */
    public boolean isSeries, isSeriesContent;
    /**
     * Keyed by season number; seasonEpisodes looks up the current episode's season here.
     */
    public Map<Integer, List<EpisodeEntity>> episodesBySeason = new HashMap<>();

    /**
     * originalUrl keeps the first URL given to playUrl; currentUrl follows each later call, and
     * the audio fallback and the external subtitle replay it.
     */
    public String currentUrl, originalUrl;
    public boolean isBuffering, exiting, isReconnecting, fallbackInProgress, alternateUrlTried;
    /**
     * Nothing in this class resets audioFallbackActive, so once it is set every later sink is
     * built without the device context.
     */
    public boolean audioFallbackActive, codecErrorSeen, overlayShown, hasAudioTrack, audioPassthroughEnabled;
    public long reconnectStartTime;
    /** Resume point of the current item in ms, applied once the player is ready. */
    public long resumePositionMs;
    /** Audio delay in ms, shown by the offset dialog and applied by the audio processor. */
    public long syncDelayMs;

    /**
     * autoplayEnabled comes from the "autoplay_enabled" preference; playEpisode clears the other
     * two.
     */
    public boolean autoplayEnabled = true, autoplayInProgress, autoplayPending;
    public long autoplayStartMs;
    public boolean hasNextEpisode, hasPreviousEpisode;
    public PlaybackWatchdog watchdog;

    public final float[] playbackSpeeds = {1.0f, 1.25f, 1.5f, 2.0f, 0.75f};
    public int selectedRotation;
    public float currentSpeed = 1.0f;
    /** Content frame rate detected from the video format, 0 when unknown. */
    public float playbackSpeed, lastFrameRate;

    /**
     * externalSubtitle belongs to the media id held in externalSubtitleKey; playUrl attaches it
     * only when that key matches the item being played.
     */
    public MediaItem.SubtitleConfiguration externalSubtitle, subtitleConfig;
    public AlertDialog subtitleMenuDialog;
    /** Media id whose subtitle language was last chosen by itself (DispatchTask kind 15). */
    public String autoSubtitleMediaId;
    public String externalSubtitleKey, subtitleLanguage, activeSubtitleLanguage, videoInfoJson;

    public TextView statusText, qualityLabel, episodeInfoText, episodeDetailsText, relatedPanelTitleTextView;
    public View detailsView, controlsView, btnSpeed, loadingIndicator, sidePanel, relatedContentPanel;
    public RecyclerView sidePanelList, relatedRecyclerView;
    public SynopsisAutoScrollView synopsisView;
    public Animation sidePanelAnimation, relatedPanelAnimation;
    public boolean controlsVisible, controlsVisible2, filmInfoVisible, hasPendingRestore;
    public boolean isSidePanelShown, relatedPanelVisible, leftPanelVisible;
    public PlaylistLoader displayModeCallback, relatedContentAdapter;

    /**
     * One stored instance, so that removeCallbacks matches what postDelayed queued.
     */
    public final Runnable hideControlsRunnable = this::hideControls;
    /** Saves the progress every 30 s while the screen is open. */
    public final Runnable progressSaver = new Runnable() {
        @Override
        public void run() {
            savePlaybackProgress();
            // Reschedules itself; removeCallbacksAndMessages(null) in onDestroy ends the loop.
            handler.postDelayed(this, 30000L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);
        appDatabase = AppDatabase.getInstance(getApplicationContext());
        playerView = findViewById(R.id.player_view);
        statusText = findViewById(R.id.tvPlayerStatus);
        qualityLabel = findViewById(R.id.tvPlayerQuality);
        episodeInfoText = findViewById(R.id.tvEpisodeInfo);
        episodeDetailsText = findViewById(R.id.tvEpisodeDetails);
        detailsView = findViewById(R.id.playerDetailsPanel);
        controlsView = findViewById(R.id.playerControlsPanel);
        loadingIndicator = findViewById(R.id.playerLoading);
        btnSpeed = findViewById(R.id.btnSpeed);
        sidePanel = findViewById(R.id.playerSidePanel);
        sidePanelList = findViewById(R.id.playerSidePanelList);
        relatedContentPanel = findViewById(R.id.relatedContentPanel);
        relatedRecyclerView = findViewById(R.id.relatedRecyclerView);
        relatedPanelTitleTextView = findViewById(R.id.tvRelatedPanelTitle);
        synopsisView = findViewById(R.id.playerSynopsis);
        // Related content panel: films of the same group or episodes of the same season.
        relatedContentAdapter = new PlaylistLoader(this);
        displayModeCallback = relatedContentAdapter;
        if (relatedRecyclerView != null) {
            relatedRecyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
            relatedRecyclerView.setAdapter(relatedContentAdapter);
        }
        // 250 ms fade-ins for the side panel and the related panel.
        sidePanelAnimation = new AlphaAnimation(0f, 1f);
        sidePanelAnimation.setDuration(250);
        relatedPanelAnimation = new AlphaAnimation(0f, 1f);
        relatedPanelAnimation.setDuration(250);

        int[] buttons = {R.id.btnRestart, R.id.btnAutoplay, R.id.btnAudioTracks, R.id.btnSpeed, R.id.btnAdvanced,
                R.id.btnNextEpisode, R.id.btnPrevEpisode, R.id.btnAspect, R.id.btnSubtitles};
        // Paired by index with buttons: btnSpeed gets action 3, btnNextEpisode action 6 and
        // btnSubtitles action 9.
        int[] actions = {0, 1, 2, 3, 4, 6, 7, 8, 9};
        for (int i = 0; i < buttons.length; i++) {
            View b = findViewById(buttons[i]);
            // Buttons absent from the layout are skipped.
            if (b != null) b.setOnClickListener(new PlayerControlClickListener(this, actions[i]));
        }

        SharedPreferences iptvPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        // Autoplay is on unless the preference says otherwise.
        autoplayEnabled = iptvPrefs.getBoolean("autoplay_enabled", true);
        updateAutoplayIcon();

        Intent intent = getIntent();
        // The audio offset is stored per item, under the episode id for episodes and the film id
        // otherwise: filmId 42 reads "offset_42", and with neither extra the key is "offset_-1".
        String offsetKey = intent.hasExtra("episodeId") ? intent.getStringExtra("episodeId") : String.valueOf(intent.getIntExtra("filmId", -1));
        syncDelayMs = getSharedPreferences("AudioOffsetPrefs", MODE_PRIVATE).getLong("offset_" + offsetKey, 0L);
        userId = intent.getLongExtra("userId", -1L);
        playlistId = intent.getLongExtra("playlistId", -1L);
        sessionId = userId;
        // start_position counts only when should_resume is true; otherwise playback starts at 0.
        resumePositionMs = intent.getBooleanExtra("should_resume", false) ? intent.getLongExtra("start_position", 0L) : 0L;
        if (intent.hasExtra("episodeId")) {
            isSeries = true;
            isSeriesContent = true;
            currentEpisodeId = intent.getStringExtra("episodeId");
            // The series id arrives as "serieId" and is kept in retryCount, -1 when absent.
            retryCount = intent.getIntExtra("serieId", -1);
            loadEpisodeFromIntent();
        } else {
            isSeries = false;
            filmId = intent.getIntExtra("filmId", -1);
            // A positive filmId loads the film on the executor; otherwise the raw "videoUrl" is
            // played, and playUrl closes the screen when that extra is empty.
            if (filmId > 0) {
                executor.execute(new FilmLoadTask(this, playlistId, sessionId, filmId,
                        intent.getBooleanExtra("should_resume", false), resumePositionMs, 0L));
            } else {
                playUrl(intent.getStringExtra("videoUrl"));
            }
        }
        String title = intent.getStringExtra("filmName");
        // The title is shown only when the intent carries a non-empty one.
        if (statusText != null && !TextUtils.isEmpty(title)) {
            statusText.setText(title);
            statusText.setVisibility(View.VISIBLE);
        }
        watchdog = new PlaybackWatchdog(this);
        // The first watchdog check comes after 1 s and the first progress save after 30 s.
        handler.postDelayed(watchdog, 1000L);
        handler.postDelayed(progressSaver, 30000L);
    }

    /** Loads the episode named by the intent on the executor, then plays it. */
    public final void loadEpisodeFromIntent() {
        Intent intent = getIntent();
        // Read back from the intent because playEpisode rewrites these extras before calling here;
        // a missing "serieId" keeps the current retryCount.
        currentEpisodeId = intent.getStringExtra("episodeId");
        retryCount = intent.getIntExtra("serieId", retryCount);
        long start = intent.getBooleanExtra("should_resume", false) ? intent.getLongExtra("start_position", 0L) : 0L;
        resumePositionMs = start;
        // playlistId is passed narrowed to an int.
        executor.execute(new RelatedEpisodesLoader(this, retryCount, (int) playlistId, currentEpisodeId, start,
                intent.getBooleanExtra("should_resume", false)));
    }

    /** Builds the player when needed and plays url from the resume position. */
    public final void playUrl(String url) {
        // A null or empty URL shows a toast and finishes the screen.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, getString(R.string.toast_missing_video_url), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        url = url.trim();
        // Set on the first call only.
        if (originalUrl == null) originalUrl = url;
        currentUrl = url;
        // Stored back so that later readers of the intent see the URL actually played; playEpisode
        // removes it.
        getIntent().putExtra("videoUrl", url);
        // Built once; after applyAudioFallback sets player to null, this block runs again with the
        // fallback flag set.
        if (player == null) {
            trackSelector = new DefaultTrackSelector(this);
            audioCapabilities = AudioCapabilities.getCapabilities(this);
            audioEffectProcessor = new profileEffectProcessor();
            // Applies syncDelayMs as it stands when the player is built.
            audioEffectProcessor.setDelay(syncDelayMs);
            final profileEffectProcessor delayProcessor = audioEffectProcessor;
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                    // After a passthrough failure the sink is built without a context, so it keeps
                    // the default PCM-only capabilities instead of reading the device's.
                    return (audioFallbackActive ? new DefaultAudioSink.Builder() : new DefaultAudioSink.Builder(context))
                            .setAudioProcessors(new AudioProcessor[]{delayProcessor})
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .build();
                }
            };
            // Track choices made later go through this player's TrackSelectionParameters.
            player = new ExoPlayer.Builder(this, renderers).setTrackSelector(trackSelector).build();
            errorRecovery.attach(player);
            player.addAnalyticsListener(new FirstFrameListener(this));
            playerView.setPlayer(player);
            playerView.setControllerVisibilityListener(new app.ui.PlayerVisibilityListener(this, 0));
        }
        // The media id ties the item to getCurrentMediaId, the same key the subtitle and history
        // code use.
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url)).setMediaId(getCurrentMediaId());
        // Only URLs containing ".m3u8" are marked as HLS; all others keep ExoPlayer's own type
        // detection.
        if (url.contains(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Example: a subtitle fetched for episode "123" is not attached when "124" plays, because
        // the keys differ.
        if (externalSubtitle != null && TextUtils.equals(externalSubtitleKey, getCurrentMediaId())) {
            item.setSubtitleConfigurations(Collections.singletonList(externalSubtitle));
        }
        // A negative resume point is clamped to 0.
        player.setMediaItem(item.build(), Math.max(0L, resumePositionMs));
        SharedPreferences subtitlePrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        // OpenSubtitles switched on (connected, premium): the item's subtitle is looked up silently.
        if ((externalSubtitle == null || !TextUtils.equals(externalSubtitleKey, getCurrentMediaId()))
                && subtitlePrefs.getBoolean("open_subtitles_enabled", false) && subtitlePrefs.getBoolean("open_subtitles_connected", false)
                && app.billing.BillingManager.getInstance(this).isPremium()) {
            // withMessage false means the search does not hide the loading indicator when it ends.
            searchOpenSubtitles(currentMedia, false);
        }
        // The chosen speed carries over to each new item and to a rebuilt player.
        player.setPlaybackParameters(new PlaybackParameters(currentSpeed));
        player.prepare();
        player.setPlayWhenReady(true);
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
        // Mode 0 records the start of this item.
        saveWatchHistory(0);
    }

    /** Writes the watch-history row of the current item (mode 0 at start, 1 when leaving). */
    public final void saveWatchHistory(int mode) {
        // Nothing is written while user or playlist is unknown, or when there is no episode id
        // (series) or no positive filmId (film).
        if (userId == -1L || playlistId == -1L || (isSeries ? currentEpisodeId == null : filmId <= 0)) return;
        WatchHistoryEntity entry = new WatchHistoryEntity();
        entry.userId = userId;
        entry.playlistId = playlistId;
        entry.contentType = isSeries ? "episode" : "film";
        // Episode ids are parsed to long, so a non-numeric id is stored as "0".
        entry.contentId = String.valueOf(isSeries ? parseLongOrDefault(currentEpisodeId) : filmId);
        entry.watchedAt = new java.util.Date();
        if (player != null) {
            // Both values are clamped at 0: getDuration is C.TIME_UNSET, a negative value, until
            // the duration is known, which leaves totalDuration 0 and isFinished false.
            entry.durationWatched = Math.max(0L, player.getCurrentPosition());
            entry.totalDuration = Math.max(0L, player.getDuration());
            // Integer percent against the threshold: 5400000 of 6000000 ms is 90, so the item
            // counts as finished when the threshold is 90 or less.
            entry.isFinished = entry.totalDuration > 0L
                    && entry.durationWatched * 100L / entry.totalDuration >= AppUtils.getWatchedMoviesThreshold(this);
        }
        String title = getIntent().getStringExtra("filmName");
        // The title comes from the "filmName" extra.
        executor.execute(new WatchHistorySaver(this, entry, title, getCurrentMediaId(), mode));
    }

    /** Re-registers the error listener on the current player. */
    public final void reattachPlayerListener() {
        if (player == null) return;
        // Detaching before attaching keeps the listener from being registered twice.
        errorRecovery.detach(player);
        errorRecovery.attach(player);
    }

    /** Plays another film of the related list from its start. */
    public final void startPlayback(int streamId) {
        filmId = streamId;
        // A related film always starts from its beginning.
        resumePositionMs = 0L;
        executor.execute(new FilmLoadTask(this, playlistId, sessionId, streamId, false, 0L, 0L));
    }

    public final void resumePlayback() {
        if (player != null) player.play();
    }

    public final void hideLoadingIndicator() {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
    }

    /** Id of the current item: the episode id for series, the film id otherwise. */
    public final String getCurrentMediaId() {
        // A series item without an episode id yields "" rather than null.
        if (isSeries) return currentEpisodeId != null ? currentEpisodeId : "";
        return String.valueOf(filmId);
    }

    public final String getTmdbId() {
        // The film's own tmdbId wins when it is positive; otherwise FilmDetailsActivity.getTmdbId
        // reads it from the intent.
        if (film != null && film.tmdbId != null && film.tmdbId > 0) return String.valueOf(film.tmdbId);
        return FilmDetailsActivity.getTmdbId(getIntent());
    }

    public final String getSeriesTmdbId() {
        Bundle data = getIntent().getBundleExtra("data");
        String id = getIntent().getStringExtra("series_tmdb_id");
        // The top-level extra wins; the "data" bundle is read only when that extra is empty.
        if (TextUtils.isEmpty(id) && data != null) id = data.getString("series_tmdb_id");
        return id;
    }

    /**
     * Subtitle languages to select by themselves (DispatchTask kind 15) when subtitles are on by
     * default: the OpenSubtitles language, then the device language and English.
     */
    public final ArrayList<TrackPair> buildSubtitlePreferences() {
        ArrayList<TrackPair> preferences = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        // With subtitles off by default the list stays empty, so no language is picked
        // automatically.
        if (!prefs.getBoolean("subtitles_enabled_default", false)) return preferences;
        // LinkedHashSet drops repeats and keeps first-seen order: a preference of " FR " on a
        // device set to "fr" gives fr, then en.
        LinkedHashSet<String> languages = new LinkedHashSet<>();
        String chosen = prefs.getString("open_subtitles_pref_lang", null);
        if (!TextUtils.isEmpty(chosen)) languages.add(chosen.trim().toLowerCase(Locale.ROOT));
        languages.addAll(buildSubtitleLanguages());
        // Each entry pairs the alias set with the language, so "fr" also matches tracks tagged
        // fra, fre or french.
        for (String language : languages) preferences.add(new TrackPair(languageAliases(language), language));
        return preferences;
    }

    /** Subtitle languages to look for: the device language first, then English. */
    public final ArrayList<String> buildSubtitleLanguages() {
        ArrayList<String> langs = new ArrayList<>();
        String device = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(device)) langs.add(device);
        // On an English device the list is just ["en"].
        if (!langs.contains("en")) langs.add("en");
        return langs;
    }

    // ---------------------------------------------------------------- progress

    /** Saves the current position; over the watched threshold the item counts as watched. */
    public final void savePlaybackProgress() {
        if (player == null) return;
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        // Skips when the duration is unknown or nothing has played yet, which also keeps the
        // percentage below from dividing by zero.
        if (duration == C.TIME_UNSET || duration <= 0L || position <= 0L) return;
        // Integer percent: 2700000 of 3000000 ms is 90.
        boolean finished = position * 100L / duration >= AppUtils.getWatchedMoviesThreshold(this);
        if (isSeries) {
            saveEpisodeProgress(position, duration, finished);
        } else if (film != null) {
            // VideoPlayerRunnable kind 0 is posted only on the step from unwatched to watched.
            if (finished && !film.watched) handler.post(new VideoPlayerRunnable(this, filmId, 0));
            executor.execute(new SaveProgressTask(this, position, duration, finished));
            Intent result = new Intent();
            result.putExtra("filmId", filmId);
            // Stays true once the film has been watched, even when this position is below the
            // threshold.
            result.putExtra("isWatched", finished || film.watched);
            setResult(RESULT_OK, result);
        }
    }

    public final void saveEpisodeProgress(long position, long duration, boolean watched) {
        // Copied before the background task runs, so a later episode change cannot alter what is
        // saved.
        final String episodeId = currentEpisodeId;
        if (episodeId == null || userId == -1L || playlistId == -1L) return;
        final EpisodeProgressEntity entity = new EpisodeProgressEntity();
        entity.userId = userId;
        entity.playlistId = playlistId;
        entity.episodeId = episodeId;
        entity.progress = position;
        entity.duration = duration;
        entity.isWatched = watched;
        entity.lastWatchedDate = System.currentTimeMillis();
        // The series id and season are filled in only when the episode entity is loaded.
        if (episode != null) {
            entity.serieId = episode.seriesId;
            entity.seasonNumber = episode.seasonNumber;
        }
        final Intent broadcast = new Intent("episode_progress_updated");
        broadcast.putExtra("episodeId", episodeId);
        broadcast.putExtra("progress", position);
        broadcast.putExtra("duration", duration);
        broadcast.putExtra("isWatched", watched);
        // The broadcast is sent after the insert attempt even when the insert fails, so listeners
        // still receive the new values.
        executor.execute(() -> {
            try {
                appDatabase.episodeProgressDao().insert(entity);
            } catch (Exception e) {
                Log.e(TAG, "Sauvegarde de la progression de l'épisode impossible", e);
            }
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        });
        // The result is set at once on the calling thread; each save replaces the result before
        // it.
        Intent result = new Intent();
        result.putExtra("episodeId", episodeId);
        result.putExtra("progress", position);
        result.putExtra("duration", duration);
        result.putExtra("isWatched", watched);
        setResult(RESULT_OK, result);
    }

    /** Fills the related panel with the episodes of the current season. */
    public final void showRelatedEpisodes(List<?> episodes, EpisodeEntity current, String seriesPosterUrl) {
        // The previous/next buttons are refreshed after the list changes.
        relatedContentAdapter.updateFilms(episodes, null, current);
        updateEpisodeNavigation();
    }

    /** Marks the current episode watched at its full duration. */
    public final void markEpisodeWatched() {
        if (player == null) return;
        // An unknown duration clamps to 0, so the episode is saved as watched at 0 of 0.
        long duration = Math.max(0L, player.getDuration());
        saveEpisodeProgress(duration, duration, true);
    }

    // ---------------------------------------------------------------- episodes

    public final List<EpisodeEntity> seasonEpisodes() {
        // Empty when no episode is loaded or when its season has no list.
        if (episode == null) return Collections.emptyList();
        List<EpisodeEntity> list = episodesBySeason.get(episode.seasonNumber);
        return list != null ? list : Collections.emptyList();
    }

    private int episodeIndex() {
        List<EpisodeEntity> list = seasonEpisodes();
        for (int i = 0; i < list.size(); i++) {
            // Matched by id; the method returns -1 when the current id is not in the season list.
            if (TextUtils.equals(list.get(i).id, currentEpisodeId)) return i;
        }
        return -1;
    }

    public final EpisodeEntity getNextEpisode() {
        List<EpisodeEntity> list = seasonEpisodes();
        int i = episodeIndex();
        // Null at the last episode, so navigation never crosses into the next season.
        return i >= 0 && i + 1 < list.size() ? list.get(i + 1) : null;
    }

    public final EpisodeEntity getPreviousEpisode() {
        List<EpisodeEntity> list = seasonEpisodes();
        int i = episodeIndex();
        // i > 0 covers both the first episode and an id that was not found (-1).
        return i > 0 ? list.get(i - 1) : null;
    }

    public final boolean hasNextEpisode2() {
        return isSeries && getNextEpisode() != null;
    }

    public final void updateEpisodeNavigation() {
        hasNextEpisode = getNextEpisode() != null;
        hasPreviousEpisode = getPreviousEpisode() != null;
        View next = findViewById(R.id.btnNextEpisode);
        View prev = findViewById(R.id.btnPrevEpisode);
        // Films never show the episode buttons; a series shows each one only when that neighbour
        // exists.
        if (next != null) next.setVisibility(isSeries && hasNextEpisode ? View.VISIBLE : View.GONE);
        if (prev != null) prev.setVisibility(isSeries && hasPreviousEpisode ? View.VISIBLE : View.GONE);
    }

    public final void playNextEpisode() {
        playEpisode(getNextEpisode());
    }

    public final void playPreviousEpisode() {
        playEpisode(getPreviousEpisode());
    }

    /** Saves the current episode, then loads the given one from the start. */
    public final void playEpisode(EpisodeEntity next) {
        if (next == null) {
            Toast.makeText(this, getString(R.string.toast_episode_url_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved before stopping, and before loadEpisodeFromIntent replaces currentEpisodeId, so
        // the position lands on the episode that was playing.
        savePlaybackProgress();
        if (player != null) player.stop();
        Intent intent = getIntent();
        intent.removeExtra("videoUrl"); // the URL of the episode before: the next one's is looked up
        intent.putExtra("episodeId", next.id);
        intent.putExtra("episodeTitle", next.getTitle());
        intent.putExtra("container_extension", next.getContainerExtension());
        // The next episode always starts from 0.
        intent.putExtra("should_resume", false);
        intent.putExtra("start_position", 0L);
        // Autoplay state is cleared so that the end of the new episode can trigger autoplay again.
        autoplayInProgress = false;
        autoplayStartMs = 0L;
        autoplayPending = false;
        loadEpisodeFromIntent();
    }

    /** End of an episode: marks it watched and, with autoplay, goes on to the next one. */
    public final void handleEpisodeEnded() {
        // At the end of a film only its progress is saved.
        if (!isSeries) {
            savePlaybackProgress();
            return;
        }
        markEpisodeWatched();
        // Advances only with autoplay on, a next episode in the same season and no autoplay
        // already under way.
        if (autoplayEnabled && hasNextEpisode2() && !autoplayInProgress) {
            autoplayInProgress = true;
            playNextEpisode();
        }
    }

    public static void handleAutoplayFallback(VideoPlayerActivity activity, String reason) {
        Log.w(TAG, "Autoplay de secours: " + reason);
        // Ignored while an autoplay is under way; otherwise AutoplayRunnable runs on the main
        // thread.
        if (activity.autoplayInProgress) return;
        activity.handler.post(new AutoplayRunnable(new app.ui.AutoplayOwner(activity), 0));
    }

    /**
     * Returns "" rather than null when there is no episode or no description.
     */
    public final String buildEpisodeDescription() {
        if (currentEpisode == null) return "";
        return currentEpisode.description != null ? currentEpisode.description : "";
    }

    public final void bindEpisodeDetails() {
        // Set before the null check, so a null episode clears both fields.
        currentEpisode = episode;
        currentMedia = episode;
        if (episode == null) return;
        if (episodeInfoText != null) {
            // Example: season 1, episode 5, title "Pilot" gives "S01E05: Pilot".
            episodeInfoText.setText(String.format(Locale.getDefault(), "S%02dE%02d: %s",
                    episode.seasonNumber, episode.episodeNumber, episode.getTitle()));
            episodeInfoText.setVisibility(View.VISIBLE);
        }
        if (episodeDetailsText != null) {
            episodeDetailsText.setText(buildEpisodeDescription());
        }
        ImageView poster = findViewById(R.id.playerPoster);
        // The poster is loaded on the executor, and only when the series id is known.
        if (poster != null && episode.seriesId != null) {
            executor.execute(new EpisodePosterRunnable(this, episode.seriesId, poster, 1));
        }
    }

    public final void bindFilmDetails() {
        FilmEntity f = film != null ? film : currentFilm;
        if (f == null) return;
        if (episodeInfoText != null) {
            episodeInfoText.setText(f.title);
            episodeInfoText.setVisibility(View.VISIBLE);
        }
        if (episodeDetailsText != null) episodeDetailsText.setText(f.plot);
        // SynopsisAutoScrollView.setText also restarts its scroll loop for the new plot.
        if (synopsisView != null) synopsisView.setText(f.plot);
    }

    public final String formatCurrentDate() {
        // A 24-hour clock in the device locale, such as "21:05".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    public static String extractHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            String host = Uri.parse(url).getHost();
            // Returns "" for an empty or unparsable URL and for a URL without a host, such as a
            // file path.
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- controls

    public final void toggleControls() {
        // Always shows the controls; the details panel fades in only when filmInfoVisible is
        // false.
        controlsVisible = true;
        if (controlsView != null) controlsView.setVisibility(View.VISIBLE);
        if (detailsView != null && !filmInfoVisible) {
            Animation in = new AlphaAnimation(0f, 1f);
            in.setDuration(200);
            in.setAnimationListener(new PlayerAnimationListener(this, 0));
            detailsView.startAnimation(in);
        }
        // Each show restarts the 5 s hide timer.
        resetControlsTimeout();
    }

    public final void hideControls() {
        controlsVisible = false;
        // Cancels a pending hide, so it cannot fire after the controls are already gone.
        handler.removeCallbacks(hideControlsRunnable);
        if (controlsView != null) controlsView.setVisibility(View.GONE);
        if (playerView != null) playerView.hideController();
        // The details panel fades out only when filmInfoVisible is true.
        if (detailsView != null && filmInfoVisible) {
            Animation out = new AlphaAnimation(1f, 0f);
            out.setDuration(200);
            out.setAnimationListener(new PlayerAnimationListener(this, 1));
            detailsView.startAnimation(out);
        }
    }

    public final void resetControlsTimeout() {
        // Removing before posting keeps a single pending hide, counted from now.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 5000L);
    }

    /** Brings the control states up to date: episode buttons, autoplay and frame-rate buttons. */
    public final void updatePlayerUi() {
        updateEpisodeNavigation();
        updateAutoplayIcon();
        refreshAutoFrameRateButton();
    }

    public final void updateAutoplayIcon() {
        View b = findViewById(R.id.btnAutoplay);
        // Half opacity shows that autoplay is off.
        if (b != null) b.setAlpha(autoplayEnabled ? 1f : 0.5f);
    }

    /** Dims the video while a dialog is open; the dialog's dismiss restores it. */
    public final void enableOverlay() {
        if (playerView != null) playerView.setAlpha(0.6f);
    }

    public final void disableOverlay() {
        if (playerView != null) playerView.setAlpha(1f);
    }

    public final void hideRelatedContentPanel() {
        relatedPanelVisible = false;
        if (relatedContentPanel != null) relatedContentPanel.setVisibility(View.GONE);
    }

    public final void closeSeriesPanel() {
        leftPanelVisible = false;
        isSidePanelShown = false;
        if (sidePanel != null) sidePanel.setVisibility(View.GONE);
    }

    /**
     * Closes the same side panel as closeSeriesPanel.
     */
    public final void closeGroupPanel() {
        closeSeriesPanel();
    }

    /** Audio track choice: a list of the audio tracks of the current item. */
    public static void handleControlClick(VideoPlayerActivity activity) {
        // Each press also restarts the hide timer.
        showTrackDialog(activity, C.TRACK_TYPE_AUDIO);
        activity.resetControlsTimeout();
    }

    /** Subtitle button: the subtitle menu (the tracks, or a search on OpenSubtitles). */
    public static void handleOptionClick(VideoPlayerActivity activity) {
        if (activity.isFinishing()) return;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        // Labels and events match by position: the first row opens the track list, the second the
        // online search, the third the style picker.
        list.setAdapter(new app.ui.OptionsAdapter(
                java.util.Arrays.asList(activity.getString(R.string.player_subtitles), activity.getString(R.string.opensubtitles_settings_title),
                        activity.getString(R.string.subtitle_style_title)),
                java.util.Arrays.asList(app.ui.SubtitleMenuEvent.TRACKS, app.ui.SubtitleMenuEvent.SEARCH_ONLINE, app.ui.SubtitleMenuEvent.STYLE),
                new app.ui.OptionsAdapter.SelectListener(activity)));
        // Kept so that onSubtitleMenuAction can dismiss it.
        activity.subtitleMenuDialog = new AlertDialog.Builder(activity).setView(list).show();
        activity.resetControlsTimeout();
    }

    /** A row of the subtitle menu: the track choice ("off" then each track), or the OpenSubtitles search (premium). */
    public final void onSubtitleMenuAction(app.ui.SubtitleMenuEvent event) {
        // The menu is dismissed before the chosen dialog opens.
        if (subtitleMenuDialog != null && subtitleMenuDialog.isShowing()) subtitleMenuDialog.dismiss();
        if (event == app.ui.SubtitleMenuEvent.STYLE) {
            showSubtitleStyleDialog();
        } else if (event == app.ui.SubtitleMenuEvent.SEARCH_ONLINE) {
            // The online search runs only through the premium check in requirePremium.
            AppUtils.requirePremium(this, getString(R.string.opensubtitles_feature_name), new app.ui.MultiDispatcher((Object) this, 1));
        } else {
            showTrackDialog(this, C.TRACK_TYPE_TEXT);
        }
    }

    /**
     * Builds a one-tap list from the player's current tracks of the given type; picking a row
     * calls selectTrack.
     */
    private static void showTrackDialog(VideoPlayerActivity activity, int type) {
        if (activity.player == null || activity.isFinishing()) return;
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<TrackPair> pairs = new ArrayList<>();
        // For subtitles the first row is "off" with a null pair; labels and pairs stay aligned, so
        // row which maps to pairs.get(which).
        if (type == C.TRACK_TYPE_TEXT) {
            labels.add(activity.getString(R.string.subtitles_off));
            pairs.add(null);
        }
        for (Tracks.Group group : activity.player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                // Uses the label, else the language, else "#" and the row number: an unlabelled,
                // untagged first subtitle track becomes "#2" because "off" is row 1.
                String label = !TextUtils.isEmpty(f.label) ? f.label : (f.language != null ? f.language : "#" + (labels.size() + 1));
                labels.add(label);
                pairs.add(new TrackPair(group, i));
            }
        }
        // Only the audio list can be empty, since the subtitle list always has "off".
        if (labels.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.toast_no_track_available), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels),
                        (d, which) -> activity.selectTrack(type, pairs.get(which)))
                .show();
    }

    /** Applies a track choice; null turns subtitles off. */
    public final void selectTrack(int type, TrackPair pair) {
        if (player == null) return;
        androidx.media3.common.TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        if (pair == null) {
            // A null pair disables the whole track type.
            b.setTrackTypeDisabled(type, true);
        } else {
            Tracks.Group group = (Tracks.Group) pair.first;
            // Re-enables the type, drops earlier overrides of that type and pins the chosen track
            // of the group.
            b.setTrackTypeDisabled(type, false).clearOverridesOfType(type)
                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), (Integer) pair.second));
            if (type == C.TRACK_TYPE_AUDIO) {
                // Of the two track types, only audio choices are persisted.
                saveAudioTrackPreference(group.getTrackFormat((Integer) pair.second), getCurrentMediaId());
            } else {
                // The subtitle language is remembered in memory only.
                activeSubtitleLanguage = group.getTrackFormat((Integer) pair.second).language;
            }
        }
        player.setTrackSelectionParameters(b.build());
    }

    public final void saveAudioTrackPreference(Format format, String key) {
        if (format == null || key == null) return;
        // Stored under "audio_" + media id; a track without a language is saved as "".
        getSharedPreferences("AudioTrackPrefs", MODE_PRIVATE).edit()
                .putString("audio_" + key, format.language != null ? format.language : "").apply();
    }

    public final void applyExternalSubtitle(MediaItem.SubtitleConfiguration config) {
        if (player == null || config == null || currentUrl == null) return;
        // Reloads the current URL at the current position so that playUrl can attach
        // externalSubtitle, which it does only when externalSubtitleKey matches this item.
        long position = player.getCurrentPosition();
        resumePositionMs = position;
        playUrl(currentUrl);
    }

    public final void showSubtitleLoading(boolean show) {
        // Subtitle loading reuses the buffering flag and the player's loading indicator.
        isBuffering = show;
        if (loadingIndicator != null) loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Starts the subtitle search for the current item on the executor. */
    public final void searchOpenSubtitles(EpisodeEntity media, boolean withMessage) {
        Log.d(TAG, "Recherche OpenSubtitles pour " + (media != null ? "l'épisode " + media.id : "le film " + filmId) + ", message=" + withMessage);
        // Season and episode numbers are passed only when media is given; both are null for a
        // film.
        app.ui.BackgroundTask task = new app.ui.BackgroundTask(this, getCurrentMediaId(), media != null ? ra.ContentType.EPISODE : ra.ContentType.MOVIE,
                media != null ? Integer.valueOf(media.seasonNumber) : null, media != null ? Integer.valueOf(media.episodeNumber) : null, null, withMessage);
        executor.execute(() -> {
            task.run();
            // The loading indicator is hidden afterwards only for a search started with a message.
            if (withMessage) runOnUiThread(this::hideLoadingIndicator);
        });
    }

    public final void showOpenSubtitlesLogin() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("extra_open_subtitles_settings", true);
        startActivity(intent);
    }

    // ---------------------------------------------------------------- format info

    public final QualityController getQualityController() {
        return qualityController;
    }

    public final void onAdvancedOptionChanged(String reason) {
        Log.d(TAG, "Option avancée modifiée: " + reason);
    }

    public final void refreshAutoFrameRateButton() {
    }

    public final float getFrameRate(Format format) {
        // Returns 0 for a null format or for a rate outside isValidFrameRate.
        return format != null && isValidFrameRate(format.frameRate) ? format.frameRate : 0f;
    }

    public final float getFrameRate() {
        return lastFrameRate;
    }

    /** Remembers the frame rate of a new video format. */
    public final void onFormatDetected(Format format) {
        float rate = getFrameRate(format);
        // Invalid rates are ignored, so the last good rate is kept.
        if (isValidFrameRate(rate)) {
            lastFrameRate = rate;
            playbackSpeed = rate;
        }
    }

    public final void applyFrameRate(String reason, float frameRate) {
        if (!isValidFrameRate(frameRate)) return;
        lastFrameRate = frameRate;
        // Surface.setFrameRate exists from API 30 and needs a SurfaceView; FIXED_SOURCE marks the
        // rate as coming from fixed-rate video content.
        if (android.os.Build.VERSION.SDK_INT >= 30 && playerView != null && playerView.getVideoSurfaceView() instanceof android.view.SurfaceView) {
            android.view.Surface surface = ((android.view.SurfaceView) playerView.getVideoSurfaceView()).getHolder().getSurface();
            if (surface != null && surface.isValid()) surface.setFrameRate(frameRate, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        }
        Log.d(TAG, "Frame rate appliqué (" + reason + "): " + frameRate);
    }

    public final void resetFrameRate() {
        if (android.os.Build.VERSION.SDK_INT >= 30 && playerView != null && playerView.getVideoSurfaceView() instanceof android.view.SurfaceView) {
            android.view.Surface surface = ((android.view.SurfaceView) playerView.getVideoSurfaceView()).getHolder().getSurface();
            // A rate of 0 with the default compatibility clears the hint.
            if (surface != null && surface.isValid()) surface.setFrameRate(0f, android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }

    public static boolean isValidFrameRate(float rate) {
        // An open range: 1 and 200 are rejected, while 23.976 and 59.94 pass.
        return rate > 1f && rate < 200f;
    }

    public static String formatFrameRate(float rate) {
        // 23.976 gives "23.976 fps", and an invalid rate gives "".
        return isValidFrameRate(rate) ? String.format(Locale.US, "%.3f fps", rate) : "";
    }

    public static String hdrLabel(Format format) {
        if (format == null || format.colorInfo == null) return null;
        // ST 2084 (PQ) is labelled Dolby Vision when the sample MIME type says so and HDR10
        // otherwise; HLG gets its own label, and any other transfer gives null.
        switch (format.colorInfo.colorTransfer) {
            case C.COLOR_TRANSFER_ST2084:
                return MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType) ? "Dolby Vision" : "HDR10";
            case C.COLOR_TRANSFER_HLG:
                return "HLG";
            default:
                return null;
        }
    }

    public static int parseIntOrDefault(String s) {
        try {
            // Trims first; a non-number or an empty string gives 0.
            return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLongOrDefault(String s) {
        try {
            return TextUtils.isEmpty(s) ? 0L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Bits per second as "x.xx Mbps". */
    public final String formatMbps(String bps) {
        long v = parseLongOrDefault(bps);
        // "5500000" gives "5.50 Mbps"; zero, negative or unparsable input gives null.
        return v > 0 ? String.format(Locale.US, "%.2f Mbps", v / 1_000_000.0) : null;
    }

    public final String formatChannels(String channels) {
        int n = parseIntOrDefault(channels);
        if (n <= 0) return null;
        // 6 gives "5.1" and 8 gives "7.1"; other counts are shown as the number.
        return n == 1 ? "Mono" : n == 2 ? "Stéréo" : n == 6 ? "5.1" : n == 8 ? "7.1" : String.valueOf(n);
    }

    public final String formatSampleRate(String rate) {
        int n = parseIntOrDefault(rate);
        // "48000" gives "48.0 kHz".
        return n > 0 ? String.format(Locale.US, "%.1f kHz", n / 1000.0) : null;
    }

    public final void setTextOrNotAvailable(TextView view, String text) {
        if (view == null) return;
        // Null or empty text shows the N/A string.
        view.setText(TextUtils.isEmpty(text) ? getString(R.string.text_na_uppercase) : text);
    }

    public static void setDelayLabel(TextView view, long delayMs) {
        // %+d always shows the sign: 120 gives "+120 ms", -50 gives "-50 ms" and 0 gives "+0 ms".
        if (view != null) view.setText(String.format(Locale.getDefault(), "%+d ms", delayMs));
    }

    public static final int[] SUBTITLE_COLORS = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.RED};
    /**
     * Alpha levels for the background and window slots: index 0 is transparent and index 4 opaque.
     */
    public static final int[] SUBTITLE_ALPHAS = {0, 64, 128, 192, 255};
    /** The subtitle style: foreground colour, background alpha, window alpha and edge effect indexes (one slot each). */
    public final int[] subtitleFgColor = {0}, subtitleBgAlpha = {4}, subtitleWindowAlpha = {0}, subtitleEffect = {0};
    /** The style last given to the player's subtitles. */
    public androidx.media3.ui.CaptionStyleCompat captionStyle;

    /** The subtitle-style picker: a preview and one list per style slot; closing it applies the style to the subtitles. */
    public final void showSubtitleStyleDialog() {
        android.widget.LinearLayout content = new android.widget.LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView preview = new TextView(this);
        preview.setText(R.string.subtitle_style_preview);
        content.addView(preview);
        // The preview starts with the style currently chosen.
        applySubtitleStyle(preview, subtitleFgColor[0], subtitleBgAlpha[0], subtitleWindowAlpha[0], subtitleEffect[0]);
        // Rows by mode: 0 holds the colours, 1 the edges, 2 the background levels, matching the
        // slots below.
        int[][] labels = {{R.string.subtitle_color_white, R.string.subtitle_color_yellow, R.string.subtitle_color_green,
                R.string.subtitle_color_cyan, R.string.subtitle_color_magenta, R.string.subtitle_color_red},
                {R.string.subtitle_edge_none, R.string.subtitle_edge_shadow, R.string.subtitle_edge_outline},
                {R.string.subtitle_background_0, R.string.subtitle_background_25, R.string.subtitle_background_50,
                        R.string.subtitle_background_75, R.string.subtitle_background_100}};
        // Per mode (OptionViewHolder2): the slot it edits, then the three others in applySubtitleStyle's order.
        int[][][] slots = {{subtitleFgColor, subtitleBgAlpha, subtitleWindowAlpha, subtitleEffect},
                {subtitleEffect, subtitleFgColor, subtitleBgAlpha, subtitleWindowAlpha},
                {subtitleBgAlpha, subtitleFgColor, subtitleWindowAlpha, subtitleEffect}};
        // One list per mode, stacked in the same scrolling column.
        for (int mode = 0; mode < 3; mode++) {
            app.ui.PinDialogState state = new app.ui.PinDialogState(mode);
            // The holders are the one-element style arrays themselves, so the picker writes the
            // shared values in place.
            state.valueHolder = slots[mode][0];
            state.value2Holder = slots[mode][1];
            state.value3Holder = slots[mode][2];
            state.value4Holder = slots[mode][3];
            state.targetView = preview;
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0; i < labels[mode].length; i++) items.add(new app.ui.SubtitleOptionItem(i, labels[mode][i]));
            RecyclerView list = new RecyclerView(this);
            list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
            // Each list opens on the current value of the slot it edits.
            list.setAdapter(new app.ui.SelectionListAdapter(items, slots[mode][0][0], state, (byte) 0));
            content.addView(list);
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this).setTitle(R.string.subtitle_style_title).setView(scroll)
                .setOnDismissListener(d -> applyCaptionStyle()).show();
    }

    /** Gives the player's subtitles the chosen style. */
    public final void applyCaptionStyle() {
        if (playerView == null || playerView.getSubtitleView() == null) return;
        int[] edges = {androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_NONE, androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE};
        // floorMod keeps every index in range, negatives too (-1 picks the last colour); the edge
        // colour is black and no typeface is set.
        captionStyle = new androidx.media3.ui.CaptionStyleCompat(SUBTITLE_COLORS[Math.floorMod(subtitleFgColor[0], SUBTITLE_COLORS.length)],
                Color.argb(SUBTITLE_ALPHAS[Math.floorMod(subtitleBgAlpha[0], SUBTITLE_ALPHAS.length)], 0, 0, 0),
                Color.argb(SUBTITLE_ALPHAS[Math.floorMod(subtitleWindowAlpha[0], SUBTITLE_ALPHAS.length)], 0, 0, 0),
                edges[Math.floorMod(subtitleEffect[0], 3)], Color.BLACK, null);
        playerView.getSubtitleView().setStyle(captionStyle);
    }

    /**
     * Style preview of a subtitle sample: foreground colour index, background alpha index, window
     * alpha index and edge effect index.
     */
    public static void applySubtitleStyle(TextView view, int fgColorIndex, int bgAlphaIndex, int windowAlphaIndex, int effectIndex) {
        if (view == null) return;
        int[] colors = SUBTITLE_COLORS;
        int[] alphas = SUBTITLE_ALPHAS;
        view.setTextColor(colors[Math.floorMod(fgColorIndex, colors.length)]);
        int bg = Color.argb(alphas[Math.floorMod(bgAlphaIndex, alphas.length)], 0, 0, 0);
        view.setBackgroundColor(bg);
        // In the preview only the drop-shadow index (1) draws a shadow; indexes 0 and 2 draw none.
        float radius = Math.floorMod(effectIndex, 3) == 1 ? 4f : 0f;
        view.setShadowLayer(radius, radius > 0 ? 2f : 0f, radius > 0 ? 2f : 0f, Color.BLACK);
        // The window alpha colours the preview's parent, standing in for the caption window.
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).setBackgroundColor(Color.argb(alphas[Math.floorMod(windowAlphaIndex, alphas.length)], 0, 0, 0));
        }
    }

    /** Switches to PCM output after a passthrough failure and restarts at the same position. */
    public static void applyAudioFallback(VideoPlayerActivity activity) {
        // Set before the rebuild so the renderers factory builds the context-free sink; clearing
        // fallbackInProgress allows a later fallback.
        activity.audioFallbackActive = true;
        activity.fallbackInProgress = false;
        if (activity.player != null && activity.currentUrl != null) {
            // The position is kept so the rebuilt player resumes where this one stopped.
            activity.resumePositionMs = activity.player.getCurrentPosition();
            activity.errorRecovery.detach(activity.player);
            activity.player.release();
            // Setting player to null makes playUrl build a new one.
            activity.player = null;
            activity.playUrl(activity.currentUrl);
        }
    }

    // ---------------------------------------------------------------- subtitles

    public static boolean isForcedTrack(Format format) {
        if (format == null) return false;
        // Either the container's forced flag or a keyword in the label is enough.
        if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) return true;
        String label = format.label != null ? format.label.toLowerCase(Locale.ROOT) : "";
        // Keywords are matched as substrings, so "force" also covers "forced" and "forces".
        for (String k : forcedSubtitleKeywords) if (label.contains(k)) return true;
        return false;
    }

    public static boolean isSdhLabel(String label) {
        if (label == null) return false;
        String l = label.toLowerCase(Locale.ROOT);
        // Plain substring checks on the lowercased label; a null label is never SDH.
        return l.contains("sdh") || l.contains("cc") || l.contains("malentendant");
    }

    /** Codes naming the same language: "fr" gives fr, fre, fra and french. */
    public static Set<String> languageAliases(String language) {
        Set<String> set = new LinkedHashSet<>();
        if (TextUtils.isEmpty(language)) return set;
        String l = language.toLowerCase(Locale.ROOT);
        set.add(l);
        // For a code Locale cannot use, only the lowercased input stays, plus the bibliographic
        // forms below.
        try {
            // Codes longer than three letters are cut to two: "french" becomes "fr", which adds fr
            // and fra to the set.
            Locale locale = new Locale(l.length() > 3 ? l.substring(0, 2) : l);
            set.add(locale.getLanguage());
            set.add(locale.getISO3Language());
            set.add(locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        // getISO3Language gives the terminology codes fra and deu, so the bibliographic fre and
        // ger are added for tracks tagged that way.
        if (set.contains("fra")) set.add("fre");
        if (set.contains("deu")) set.add("ger");
        return set;
    }

    /**
     * First subtitle track whose language is in languages and whose SDH flag matches label;
     * returns (group, index) or null.
     */
    public static TrackPair findSubtitleTrack(Tracks tracks, Set languages, String language, String label) {
        if (tracks == null) return null;
        TrackPair fallback = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                // Tracks without a language, and forced tracks, are never chosen.
                if (f.language == null || isForcedTrack(f)) continue;
                if (!languages.contains(f.language.toLowerCase(Locale.ROOT))) continue;
                // A track whose SDH flag matches is returned at once; otherwise the first language
                // match is kept as the fallback. Example: for label "English SDH", en tracks
                // "English" then "English SDH" yield the second.
                if (isSdhLabel(f.label) == isSdhLabel(label)) return new TrackPair(group, i);
                if (fallback == null) fallback = new TrackPair(group, i);
            }
        }
        return fallback;
    }

    // ---------------------------------------------------------------- lifecycle

    public final void exitOnLongBack() {
        // Saves before finishing so that the last position is stored.
        savePlaybackProgress();
        finish();
    }

    /** Right with the controls hidden reaches onKeyDown before the focused PlayerView, which would show its controller. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN
                && !controlsVisible && !relatedPanelVisible) {
            return onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held Back key (repeat count 1 or more) posts ActivityAction kind 26; the exiting flag
        // stops it from being posted again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 1 && !exiting) {
            handler.post(new ActivityAction(this, 26));
            return true;
        }
        // Back first closes the related panel and returns focus to the video.
        if (keyCode == KeyEvent.KEYCODE_BACK && relatedPanelVisible) {
            hideRelatedContentPanel();
            if (playerView != null) playerView.requestFocus();
            return true;
        }
        // Right with the controls hidden opens the related content panel (premium only); with the
        // premium gate up, it moves between the gate's buttons.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !controlsVisible && !relatedPanelVisible && findViewById(R.id.premiumOverlayOffers) == null) {
            AppUtils.requirePremium(this, getString(R.string.text_contenu_meme_groupe), new app.listener.ListenerAdapter(this, 0));
            // relatedPanelVisible can be true here only if the requirePremium callback opened the
            // panel before returning; the list then gets focus after layout.
            if (relatedPanelVisible && relatedRecyclerView != null) relatedRecyclerView.post(relatedRecyclerView::requestFocus);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // With the controls hidden, Center or Enter only shows the controller and posts
            // VideoPlayerRunnable for btnRestart, kind 1; with the controls visible the key goes
            // on to super.
            if (!controlsVisible) {
                if (playerView != null) playerView.showController();
                handler.post(new VideoPlayerRunnable(this, R.id.btnRestart, 1));
                return true;
            }
        }
        // The media next and previous keys act only for series.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && isSeries) {
            playNextEpisode();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && isSeries) {
            playPreviousEpisode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress and history are saved before pausing, while the position is still current;
        // history mode 1 marks leaving.
        savePlaybackProgress();
        if (player != null) saveWatchHistory(1);
        if (player != null) player.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback does not resume once exiting is set.
        if (player != null && !exiting) player.play();
    }

    @Override
    public void onDestroy() {
        // Cancels the watchdog, the progress saver, the hide timer and any posted runnables before
        // the player goes.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            errorRecovery.detach(player);
            player.release();
            player = null;
        }
        // shutdown lets queued saves finish but accepts no new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    /** Auto-resolution switch of the advanced options. */
    public static final class QualityController {
        public boolean autoResolution;
    }
}
