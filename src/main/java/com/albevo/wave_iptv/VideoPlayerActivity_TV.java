/*
 * Plays IPTV live channels with one ExoPlayer and keeps the channel state, overlay, programme
 * lists and catch-up playback around it. onCreate wires the views and key handlers, builds the
 * player, starts the intent's URL and queues a channel lookup. loadChannelsForGroup queries on a
 * single-thread executor and fills groupChannels on the UI thread; channel numbers, the numbered
 * title and number zapping all read that list. EPG rows are queried by UTC XMLTV time strings,
 * cached for five minutes per playlist and tvg id, and shown in the overlay and programme lists.
 * Main-looper handlers hide the overlay after 5 s, zap 1.5 s after the last digit, and record a
 * channel in history only if it still plays after 10 s.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.oscar.flix.R;

import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.session.SessionManager2;
import app.ui.ChannelHistoryManager;
import app.ui.ChannelLookupTask;
import app.ui.ChannelPanel;
import app.ui.ChannelSwitchTask;
import app.ui.KeyRepeatScroller;
import app.ui.PlayerTimerTask;
import app.ui.TrackSelection;
import app.ui.TvKeyHandler;
import app.ui.VideoPlayerClickListener;

/**
 * Live TV player: plays a channel's stream with ExoPlayer, zaps through the channels of the group
 * it was opened from, shows the channel overlay with the programme airing now, opens catch-up
 * (timeshift) URLs of past programmes and records the channels watched in the history.
 *
 * Intent extras: "videoUrl" (stream or timeshift URL), "channelId", "channelName", "groupId",
 * "isFavorites", and for catch-up "catchupStart"/"catchupEnd" (epoch ms).
 */
public class VideoPlayerActivity_TV extends BaseActivity {

    public static final String TAG = "VideoPlayerActivity_TV";
    public static int RETRY_DELAY_SECONDS = 3;
    public static int sentinelValue = Integer.MIN_VALUE;
    /**
     * The compressed surround formats AC-3, E-AC-3 (with JOC), DTS, DTS-HD, TrueHD and AC-4, kept
     * in a HashSet so a format check is one lookup.
     */
    public static final Set<String> COMPRESSED_AUDIO_MIME_TYPES = new HashSet<>(Arrays.asList(
            MimeTypes.AUDIO_AC3, MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC, MimeTypes.AUDIO_DTS,
            MimeTypes.AUDIO_DTS_HD, MimeTypes.AUDIO_TRUEHD, MimeTypes.AUDIO_AC4));
    /**
     * Used by setInfoOverlayVisible and resetHideOverlayTimer; each new show restarts the full
     * 5000 ms countdown rather than adding to it.
     */
    private static final long HIDE_OVERLAY_DELAY_MS = 5000L;
    /**
     * Groups: 1 scheme and host (with any port), 2 user, 3 password, 4 the numeric stream id; the
     * "live/" segment and a file extension are optional. A path ending "live/u/p/123.ts" yields u,
     * p and 123. The pattern is anchored at both ends, so a URL with a query string after the id
     * does not match and buildTimeshiftUrl returns null.
     */
    private static final Pattern XTREAM_LIVE = Pattern.compile("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.\\w+)?$");

    // ---- player ----
    public ExoPlayer player;
    public PlayerView playerView;
    public DefaultTrackSelector trackSelector;
    /**
     * The URL last given to playUrl; restartPlayer replays it on a new player.
     */
    public String currentUrl;
    /**
     * True while a timeshift URL plays; findCurrentProgram then looks up the programme at
     * timeshiftStartMs instead of now. switchToChannel clears it.
     */
    public boolean catchupActive;
    /** The buffering the player is built with. */
    public app.buffer.BufferConfig bufferConfig = app.buffer.BufferConfig.defaults();
    /** The aspect ratio picked in the aspect-ratio dialog: 0 keep, 1 fill, 2 fixed height, 3 fixed width. */
    public int aspectRatioChoice;
    /**
     * Epoch ms of the catch-up programme's start and end, from the intent extras or playCatchup;
     * resetTimeshiftState zeroes both.
     */
    public long timeshiftStartMs;
    public long timeshiftEndMs;
    public boolean isPaused;
    /**
     * Set by releasePlayer and cleared by initPlayer; playUrl builds a new player whenever it is
     * set.
     */
    public boolean isReleased;
    public boolean audioOffloadEnabled;
    public boolean audioPassthroughEnabled;
    public boolean audioPassthroughSupported;
    public boolean passthroughActive;
    public boolean advancedOptionsChanged;
    public boolean restartRequired;
    public boolean screenSharingDetected;
    public boolean autoFramerateActive;
    public boolean hasPendingAudioOffset;
    public int hdrMode;
    /**
     * Stamped with the wall clock on every key that reaches onKeyDown.
     */
    public long lastActivityTime;
    public long lastSeekPosition2;
    public AlertDialog advancedOptionsDialog;
    public FrameRateController autoFramerateController;
    public app.audio.AudioFormatCallback hdrModeHelper;
    public Object audioOffsetController;
    public Object channelPreloader;

    // ---- channel state ----
    public ChaineTVEntity currentChannel;
    public ChaineTVEntity currentChannel2;
    public Integer currentChannelId;
    /**
     * -1 while no group is known; -999 selects the favourites in getChannelsForSelection.
     */
    public long currentGroupId = -1L;
    public String currentGroupKey;
    public String currentGroupKey2;
    public long lastRequestedGroupId = -1L;
    public boolean inFavoritesMode;
    public boolean favoritesMode;
    public boolean groupLoadPending;
    public int index = -1;
    public int cachedChannelIndex = -1;
    public int retryCount2;
    /**
     * The day shown by the programme lists (threeten type; toLocalDate converts it for the date
     * strip). loadProgramsForDate sets it before querying.
     */
    public LocalDate selectedDate = LocalDate.now();
    /**
     * Written only on the UI thread by loadChannelsForGroup. Its order gives each channel's
     * 1-based number for switchToChannelNumber and buildChannelTitle.
     */
    public final ArrayList<ChaineTVEntity> groupChannels = new ArrayList<>();
    /**
     * Most recent first and without duplicates: setCurrentChannel removes an id before inserting
     * it at the head.
     */
    public final ArrayList<Integer> recentChannelIds = new ArrayList<>();
    /**
     * Key playlistId:tvgId mapped to (time read, programmes); written from the executor thread by
     * loadProgramsForDate, read through getCachedEpgEntry with a five-minute limit.
     */
    public final HashMap<String, Pair<Long, ArrayList>> epgCache = new HashMap<>();
    public final Set<String> activeRequests = new LinkedHashSet<>();
    public ChannelHistoryManager dialogHelper;
    public final ChannelSource channelSource = new ChannelSource();
    /**
     * Digits typed on the remote, read and emptied by numberZap.
     */
    private final StringBuilder numberBuffer = new StringBuilder();

    // ---- navigator (groups, channels, programmes) ----
    public int activeNavColumn;
    /**
     * Tracks the channel browser only; isPanelVisible adds the guide, whose state is read from its
     * view's visibility.
     */
    public boolean navigatorVisible;
    public boolean isChannelListVisible2;
    public boolean historyVisible;
    public boolean hasDetectorRun;
    public boolean longPressConsumed;
    public long lastBackPressTime;
    public RecyclerView categoryRecyclerView;
    public RecyclerView channelList;
    public RecyclerView channelListView;
    public RecyclerView epgRecyclerView;
    public RecyclerView dateScrollView;
    public RecyclerView groupsListView;
    public RecyclerView historyRecyclerView;
    /** Shown in the history panel in place of the list when no channel was watched yet. */
    public View emptyHistoryView;
    public View epgListView;
    public ChannelPanel channelAdapter3;
    public app.ui.ChannelNavigatorAdapter channelAdapter2;
    public app.ui.ProgramListAdapter epgAdapter;
    public app.ui.GroupNavigatorAdapter groupsAdapter;
    public app.ui.ChannelNavigatorAdapter channelsAdapter;
    public app.ui.GroupNavigatorAdapter groupAdapter;
    public RecyclerView.Adapter scheduleAdapter;
    public app.ui.DateAdapter dateAdapter;
    public KeyRepeatScroller categoryAdapter;
    public KeyRepeatScroller channelAdapter;
    public KeyRepeatScroller channelFocusHelper;

    // ---- navigator columns (o_2 case 4) ----
    public app.ui.ChannelNavigatorAdapter channelNavigatorAdapter;
    public boolean navigatorProgramsEnabled = true;
    public boolean favoritesPlayback;
    public boolean hasLastSelectedGroup;
    public long lastSelectedGroupId = -1L;
    public ChannelPanel programAdapter;
    public RecyclerView programListView;
    public View epgEmptyView;
    public ChaineTVEntity focusedChannel;
    public Runnable selectedTrack;
    public long lastChannelSwitchTime;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- overlay views ----
    public View overlayContainer;
    public View controlsView;
    public View channelInfoView;
    public View historyPanel;
    public View audioOffsetPanel;
    public View connectionStatusView;
    /**
     * Shown only while the player is in STATE_BUFFERING (see initPlayer's listener) or by
     * showLoading.
     */
    public View loadingIndicator;
    public app.ui.PlayerLoadingView loadingView;
    public TextView subtitleView;
    public TextView channelInfoText;
    public TextView infoTextView;
    public TextView infoTitleView;
    public TextView titleView;
    public TextView dateTimeView;
    public TextView emptyMessageView;
    public TextView epgMessageView;
    public View epgLoadingView;
    public android.widget.ImageView logoView;
    public ProgressBar channelsProgressBar;
    public ProgressBar epgProgressBar;
    public ProgressBar groupsProgressBar;
    public Animation loadingAnimation;
    public Animation slideOutAnimation;
    public Animation fadeOutAnimation3;

    // ---- threads ----
    public final Handler overlayHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts to the main looper like the other two handlers; it times only the pending history
     * entry, so onDestroy can cancel that on its own.
     */
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued tasks run one at a time in submission order. After onDestroy
     * shuts it down, runInBackground drops new tasks instead of running them.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the pending history entry from scheduleHistoryEntry, kept so the next channel switch
     * can cancel it.
     */
    public Runnable hideUiRunnable;
    public Runnable backPressRunnable;
    /**
     * Forwards key-down events to onKeyDown and returns false for every key-up, so those fall
     * through to the view.
     */
    public View.OnKeyListener playbackRequest;
    /**
     * One instance kept in a field so removeCallbacks can cancel the exact Runnable that was
     * posted.
     */
    private final Runnable hideOverlayTask = () -> setInfoOverlayVisible(false);

    // ================= lifecycle =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and adapters first, then the player, then the intent's URL, the
        // group load and the channel lookup, so that each later step finds what it uses already in
        // place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player_tv);
        playerView = findViewById(R.id.player_view);
        overlayContainer = findViewById(R.id.tv_overlay_container);
        channelInfoView = findViewById(R.id.tv_channel_info);
        channelInfoText = findViewById(R.id.tv_channel_title);
        infoTextView = findViewById(R.id.tv_program_title);
        infoTitleView = findViewById(R.id.tv_program_subtitle);
        // titleView and infoTextView are the same TextView, so writes through either name change
        // the programme title.
        titleView = infoTextView;
        dateTimeView = findViewById(R.id.tv_date_time);
        logoView = findViewById(R.id.tv_channel_logo);
        emptyMessageView = findViewById(R.id.tv_empty_message);
        loadingIndicator = findViewById(R.id.tv_loading);
        loadingView = (app.ui.PlayerLoadingView) loadingIndicator;
        historyPanel = findViewById(R.id.tv_history_panel);
        historyRecyclerView = findViewById(R.id.tv_history_list);
        emptyHistoryView = findViewById(R.id.tv_history_empty);
        categoryRecyclerView = findViewById(R.id.tv_program_list);
        if (categoryRecyclerView != null) categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // One ChannelPanel serves as both channelAdapter3 and programAdapter on the same list, so
        // loadProgramsForDate and applyNavigatorProgramList fill the same rows.
        channelAdapter3 = new ChannelPanel(this);
        programAdapter = channelAdapter3;
        programListView = categoryRecyclerView;
        if (categoryRecyclerView != null) categoryRecyclerView.setAdapter(channelAdapter3);
        // The guide's keys (TvKeyHandler 2: date strip, 3: programmes) and the player's (0). The strip: the past week to tomorrow.
        dateScrollView = findViewById(R.id.tv_date_strip);
        dateScrollView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        dateScrollView.setItemAnimator(null);
        // The adapter is given today's date converted from threeten to java.time, the type the
        // strip uses.
        dateAdapter = new app.ui.DateAdapter(this, toLocalDate(selectedDate), this);
        dateScrollView.setAdapter(dateAdapter);
        List<java.time.LocalDate> days = new ArrayList<>();
        // d runs from -7 to 1, so the strip holds nine days: seven back, today and tomorrow.
        for (int d = -7; d <= 1; d++) days.add(java.time.LocalDate.now().plusDays(d));
        dateAdapter.submitList(days);
        dateScrollView.setOnKeyListener(new TvKeyHandler(this, 2));
        categoryRecyclerView.setOnKeyListener(new TvKeyHandler(this, (LinearLayoutManager) categoryRecyclerView.getLayoutManager()));
        playerView.setOnKeyListener(new TvKeyHandler(this, 0));
        // The channel browser's columns and their keys: groups (TvKeyHandler 4), channels (5), programmes of the focused channel (6).
        channelList = findViewById(R.id.tv_group_list);
        channelListView = findViewById(R.id.tv_channel_list);
        epgRecyclerView = findViewById(R.id.tv_epg_list);
        // groupAdapter and groupsAdapter name one adapter; on the next line channelAdapter2,
        // channelsAdapter and channelNavigatorAdapter name one adapter too, so a list submitted
        // through any name shows in the channel column.
        groupAdapter = groupsAdapter = new app.ui.GroupNavigatorAdapter(this, new app.ui.ItemDiffCallback(4), this);
        channelAdapter2 = channelsAdapter = channelNavigatorAdapter = new app.ui.ChannelNavigatorAdapter(this, new app.ui.ItemDiffCallback(1), this);
        epgAdapter = new app.ui.ProgramListAdapter(this);
        // columns and columnAdapters are matched by index and the key kind is 4 plus that index;
        // reordering one array without the other mismatches adapters and key handling.
        RecyclerView[] columns = {channelList, channelListView, epgRecyclerView};
        RecyclerView.Adapter[] columnAdapters = {groupAdapter, channelAdapter2, epgAdapter};
        for (int i = 0; i < columns.length; i++) {
            columns[i].setLayoutManager(new com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager());
            columns[i].setAdapter(columnAdapters[i]);
            columns[i].setOnKeyListener(new TvKeyHandler(this, 4 + i));
        }
        // categoryAdapter wraps the group column, channelFocusHelper the channel column and
        // channelAdapter the programme column, whatever their names suggest.
        categoryAdapter = new KeyRepeatScroller(this, channelList);
        channelFocusHelper = new KeyRepeatScroller(this, channelListView);
        channelAdapter = new KeyRepeatScroller(this, epgRecyclerView);
        if (historyRecyclerView != null) historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A 300 ms fade to transparent, also reachable as slideOutAnimation; fadeOutOverlay plays
        // it.
        fadeOutAnimation3 = new AlphaAnimation(1f, 0f);
        fadeOutAnimation3.setDuration(300);
        slideOutAnimation = fadeOutAnimation3;
        // Pulses alpha between 0.3 and 1 every 600 ms, reversing without end.
        loadingAnimation = new AlphaAnimation(0.3f, 1f);
        loadingAnimation.setDuration(600);
        loadingAnimation.setRepeatMode(Animation.REVERSE);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        dialogHelper = ChannelHistoryManager.Companion.getInstance(this);
        playbackRequest = (v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event);
        // The player controls (layout tv_player_controls) and the favourites side panel, which PremiumGateListener kind 0 reads.
        int[] buttons = {R.id.btnEPG, R.id.btnSettings, R.id.btn_live, R.id.btnFavorites};
        // Action codes are matched to buttons by index: EPG 2, settings 4, live 6, favourites 8. A
        // button absent from the layout is skipped.
        int[] actions = {2, 4, 6, 8};
        for (int i = 0; i < buttons.length; i++) {
            View b = findViewById(buttons[i]);
            if (b != null) b.setOnClickListener(new VideoPlayerClickListener(this, actions[i]));
        }
        if (playerView != null) playerView.setControllerVisibilityListener(new app.ui.PlayerVisibilityListener(this, 1));
        audioOffsetController = new app.ui.FavoritesPanelManager(this, findViewById(android.R.id.content), new app.ui.SidePanelListener(this));

        // frameRateController is a field initialised at declaration, so it already exists when
        // onCreate runs and the two fields share one controller.
        autoFramerateController = frameRateController;
        // The player must exist before playUrl below; playUrl would build one anyway, but with
        // this order it is built once.
        initPlayer();
        Intent intent = getIntent();
        // The group and the favourites flag are read before any channel loads, so
        // getPlaybackGroupId already answers correctly.
        currentGroupId = intent.getLongExtra("groupId", -1L);
        inFavoritesMode = intent.getBooleanExtra("isFavorites", false);
        favoritesMode = inFavoritesMode;
        String url = intent.getStringExtra("videoUrl");
        long catchupStart = intent.getLongExtra("catchupStart", 0L);
        // Catch-up extras are taken only when the start is positive; they are set before playback
        // so findCurrentProgram looks up the programme at the catch-up start instead of now.
        if (catchupStart > 0) {
            catchupActive = true;
            timeshiftStartMs = catchupStart;
            timeshiftEndMs = intent.getLongExtra("catchupEnd", 0L);
        }
        if (url != null) playUrl(url);
        // The id may arrive as a String or an int extra: the String is parsed first, and a missing
        // or non-numeric value (e.g. "x1") falls back to the int extra, then to -1.
        int channelId = parseIntOrDefault(intent.getStringExtra("channelId"), -1);
        if (channelId == -1) channelId = intent.getIntExtra("channelId", -1);
        // The group's channels come first: the title numbers the channel by its place in them.
        if (currentGroupId != -1L) loadChannelsForGroup(currentGroupId);
        // The lookup task's two longs are the session's user and playlist, as the channel DAO takes them.
        SessionManager2 session = SessionManager2.getInstance(this);
        runInBackground(new ChannelLookupTask(this, channelId, session.getActiveUserId(), session.getActivePlaylistId(), null,
                intent.getStringExtra("groupName"), intent.getStringExtra("channelName"), null));
        // Shows the overlay on entry; it hides itself after HIDE_OVERLAY_DELAY_MS.
        setInfoOverlayVisible(true);
        new PlayerTimerTask(this, 0).run();
    }

    @Override
    protected void onPause() {
        // Only pauses; the player, its media and its position are kept for onResume.
        super.onPause();
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        // Resumes the stream kept by onPause; the player is rebuilt only by playUrl or
        // restartPlayer.
        super.onResume();
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Pending overlay, history and number-zap runnables are removed first so none runs against
        // a released player or a finished activity.
        overlayHandler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        // shutdownNow also discards queued tasks; runInBackground checks isShutdown and ignores
        // later submissions.
        backgroundExecutor.shutdownNow();
        releasePlayer();
        super.onDestroy();
    }

    // ================= player =================

    private void initPlayer() {
        // Builds a fresh selector and player each call; the load control comes from bufferConfig,
        // so applyBufferConfig takes effect here.
        trackSelector = new DefaultTrackSelector(this);
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(bufferConfig.toLoadControl()).build();
        isReleased = false;
        if (playerView != null) playerView.setPlayer(player);
        // Player errors show a non-fatal message, so the activity stays open and the user can zap
        // to another channel.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (loadingIndicator != null) loadingIndicator.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Lecture impossible: " + currentUrl, error);
                showError(getString(R.string.tv_player_error), false);
            }
        });
    }

    /**
     * Can be called repeatedly: it releases only a live player, and isReleased ends up true either
     * way.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        isReleased = true;
    }

    /** Prepares and starts [url]: HLS for .m3u8, progressive (TS) otherwise. */
    public void playUrl(String url) {
        // A null URL does nothing and keeps the current stream.
        if (url == null) return;
        // A released or missing player is rebuilt before use, so callers need not call initPlayer
        // first.
        if (player == null || isReleased) initPlayer();
        currentUrl = url;
        // Replaces whatever media was set before; the live flag comes from isLiveStream.
        player.setMediaSource(buildMediaSource(url, isLiveStream(url), catchupActive, createBufferConfig()));
        player.prepare();
        player.setPlayWhenReady(true);
        isPaused = false;
    }

    /**
     * Returns new defaults on each call; it is not the bufferConfig field.
     */
    public app.buffer.BufferConfig createBufferConfig() {
        return app.buffer.BufferConfig.defaults();
    }

    /** Keeps [config] for the player: it is built with it the next time. */
    public void applyBufferConfig(app.buffer.BufferConfig config) {
        if (config != null) bufferConfig = config;
    }

    /**
     * Chooses HLS when ".m3u8" appears anywhere in the URL, query included, and a progressive
     * source otherwise. Cross-protocol redirects are followed, so an http URL redirected to https
     * still loads; the user agent comes from TaggedDelegate.
     */
    public BaseMediaSource buildMediaSource(String url, boolean live, boolean catchup, app.buffer.BufferConfig bufferConfig) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(app.util.TaggedDelegate.getInstance(this).getUserAgent());
        MediaItem item = MediaItem.fromUri(Uri.parse(url));
        if (url.contains(".m3u8")) return new HlsMediaSource.Factory(factory).createMediaSource(item);
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
    }

    /**
     * The current channel's programTitle when it has one, the URL last played otherwise.
     */
    public String resolveStreamUrl() {
        if (currentChannel != null && !TextUtils.isEmpty(currentChannel.programTitle)) return currentChannel.programTitle;
        return currentUrl;
    }

    /**
     * Copies the URL before release; with a null URL, playUrl returns and leaves the new player
     * idle with no media.
     */
    public void restartPlayer(String reason) {
        Log.d(TAG, "restartPlayer: " + reason);
        String url = currentUrl;
        releasePlayer();
        initPlayer();
        playUrl(url);
    }

    public void reinitPlayerAfterDecoderChange() {
        restartPlayer("decoder");
    }

    public void reinitPlayerAfterPassthroughChange() {
        restartPlayer("passthrough");
    }

    /**
     * Clears both passthrough flags, then rebuilds the player on the same URL.
     */
    public void disableAudioPassthrough(String reason) {
        audioPassthroughEnabled = false;
        passthroughActive = false;
        restartPlayer(reason);
    }

    public void applyDecoderOptions() {
        advancedOptionsChanged = true;
    }

    public void applyHdrMode(Tracks tracks, boolean restart) {
        if (restart) restartRequired = true;
    }

    public void applyAudioOffset(long offsetMs) {
        hasPendingAudioOffset = false;
    }

    /**
     * Negative positions seek to 0.
     */
    public void applySeekPosition(long position) {
        if (player != null) player.seekTo(Math.max(0, position));
    }

    /**
     * Example: -500 gives 0, 1200 stays 1200.
     */
    public static long clampSeekPosition(long position) {
        return Math.max(0L, position);
    }

    public void updateStreamInfo(String reason) {
        Log.d(TAG, "updateStreamInfo: " + reason);
    }

    /**
     * Re-prepares only from STATE_IDLE, the state ExoPlayer is left in after an error or stop; a
     * buffering, ready or ended player is left alone.
     */
    public void refreshPlayerState() {
        if (player != null && player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
    }

    /**
     * First pass: any selected audio group means playback already has sound, so nothing changes.
     */
    public void ensureFunctionalAudioTrack() {
        if (player == null) return;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) return;
        }
        // Otherwise overrides the audio type with track 0 of the first audio group that has a
        // supported track.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSupported()) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
                return;
            }
        }
    }

    public TrackSelection findSdrVideoTrack(Tracks tracks, boolean hdr) {
        return null;
    }

    /**
     * Runs the action later on the main thread, after the current message.
     */
    public void postPlayerAction(Runnable action) {
        overlayHandler.post(action);
    }

    /**
     * Tasks submitted after onDestroy are dropped without running.
     */
    public void runInBackground(Runnable task) {
        if (!backgroundExecutor.isShutdown()) backgroundExecutor.execute(task);
    }

    public void runChannelAction(Runnable action) {
        runInBackground(action);
    }

    public void resetFramerateState() {
        autoFramerateActive = false;
    }

    /**
     * Created with the activity, before onCreate; onCreate aliases it as autoFramerateController.
     */
    private final FrameRateController frameRateController = new FrameRateController(this);

    public FrameRateController getFrameRateController() {
        return frameRateController;
    }

    /**
     * Remembers the stream and player whose frame rate the display would follow, the video format
     * shown in the stream info, and the resolution options: with native resolution the video
     * surface takes the video's own size.
     */
    public static final class FrameRateController {
        public final VideoPlayerActivity_TV activity;
        public ExoPlayer player;
        public String streamUrl;
        /**
         * Empty until refresh reads a video format.
         */
        public String videoFormatInfo = "";
        /**
         * Read by applyVideoSize: only when set does the surface take the video's own size.
         */
        public boolean nativeResolutionEnabled;
        public boolean autoResolutionEnabled;

        public FrameRateController(VideoPlayerActivity_TV activity) {
            this.activity = activity;
        }

        /** Reads the video format playing again (size and frame rate) for the stream info. */
        public void refresh() {
            // Example: 1920x1080 at 25 fps gives "1920x1080 @25.0"; a frame rate unknown to the
            // player (not above 0) leaves the " @" part off, and no player or no video format
            // gives the empty string.
            androidx.media3.common.Format format = player != null ? player.getVideoFormat() : null;
            videoFormatInfo = format == null ? "" : format.width + "x" + format.height + (format.frameRate > 0 ? " @" + format.frameRate : "");
        }

        /** The video surface back to the size of its layout. */
        public void restoreSurfaceLayout(View surface) {
            // setSizeFromLayout undoes an earlier setFixedSize from applyVideoSize; other surface
            // types are left alone.
            if (surface instanceof android.view.SurfaceView) ((android.view.SurfaceView) surface).getHolder().setSizeFromLayout();
        }

        /** With native resolution on, the video surface's buffer takes the video's own size. */
        public void applyVideoSize(androidx.media3.common.VideoSize size) {
            // Returns without change for unknown or non-positive sizes, with native resolution
            // off, or before the player view exists.
            if (!nativeResolutionEnabled || size == null || size.width <= 0 || size.height <= 0 || activity.playerView == null) return;
            View surface = activity.playerView.getVideoSurfaceView();
            // Only a SurfaceView holder can take a fixed buffer size; a TextureView surface keeps
            // its layout size.
            if (surface instanceof android.view.SurfaceView) ((android.view.SurfaceView) surface).getHolder().setFixedSize(size.width, size.height);
        }

        /**
         * Stores the player that refresh reads formats from.
         */
        public void attachPlayer(ExoPlayer player, VideoPlayerActivity_TV activity) {
            this.player = player;
        }

        public void setStreamUrl(String url) {
            this.streamUrl = url;
        }
    }

    public FrameRateController getAutoFramerateHelper() {
        return frameRateController;
    }

    /**
     * Example: a URL containing "/timeshift/", "/movie/" or "/series/" is not live; any other
     * non-null URL is; null is not.
     */
    public static boolean isLiveStream(String url) {
        return url != null && !url.contains("/timeshift/") && !url.contains("/movie/") && !url.contains("/series/");
    }

    // ================= channels =================

    public long getActivePlaylistId() {
        // Read from the session on every call, so a playlist change elsewhere shows up at once.
        return SessionManager2.getInstance(this).getActivePlaylistId();
    }

    public long getCurrentPlaylistId() {
        return getActivePlaylistId();
    }

    public long getPlaylistId() {
        return getActivePlaylistId();
    }

    /**
     * The group the session saved for the active playlist.
     */
    public long getSavedGroupId() {
        return SessionManager2.getInstance(this).getSelectedGroupId(getActivePlaylistId());
    }

    /**
     * A channel must still be playing 10 000 ms after the switch to enter the history.
     */
    public long getHistoryWatchThreshold() {
        return 10_000L;
    }

    /**
     * A null channel clears the id but leaves recentChannelIds as it was.
     */
    public void setCurrentChannel(ChaineTVEntity channel) {
        currentChannel = channel;
        currentChannelId = channel == null ? null : channel.channelId;
        if (channel != null) {
            // The cast makes this remove(Object), dropping the id wherever it is; an int argument
            // would call remove(int) and remove by position.
            recentChannelIds.remove((Integer) channel.channelId);
            recentChannelIds.add(0, channel.channelId);
        }
    }

    /** Group channels (or favourites when the group is -999) in guide order. */
    public static List<ChaineTVEntity> getChannelsForSelection(AppDatabase db, long userId, long playlistId, long groupId) {
        // Does database work and is called from the executor. The result is never null: missing
        // DAO lists count as empty.
        List<ChaineTVEntity> result = new ArrayList<>();
        // -999 lists the favourites in the order of their stored ids, fetching each channel on its
        // own; ids with no matching channel are skipped.
        if (groupId == -999L) {
            List<Integer> ids = db.chaineFavoriteDao().getFavoriteIds(userId, playlistId);
            if (ids != null) {
                for (Integer id : ids) {
                    ChaineTVEntity channel = db.channelDao().findById(id.intValue(), userId, playlistId);
                    if (channel != null) result.add(channel);
                }
            }
        } else {
            // A custom group holds the channels the user placed in it (custom_group_entries), read as the live home reads them.
            GroupEntity group = db.groupDao().findById(groupId);
            // A group that is not found or not custom reads its channels from the channel table by
            // playlist and group.
            List<ChaineTVEntity> list = group != null && group.isCustom() ? new androidx.leanback.widget.k2(db, 2).getGroupChannels(groupId, userId)
                    : db.channelDao().findByGroup(playlistId, groupId);
            if (list != null) result.addAll(list);
        }
        return result;
    }

    /**
     * The ids are set at once, on the caller's thread, so getSelectedGroupId answers before the
     * query ends.
     */
    public void loadChannelsForGroup(long groupId) {
        currentGroupId = groupId;
        lastRequestedGroupId = groupId;
        // The executor is single-threaded and runOnUiThread posts in order, so when several groups
        // are requested in a row the last one requested fills groupChannels last.
        runInBackground(() -> {
            List<ChaineTVEntity> list = getChannelsForSelection(AppDatabase.getInstance(this),
                    SessionManager2.getInstance(this).getActiveUserId(), getActivePlaylistId(), groupId);
            runOnUiThread(() -> {
                groupChannels.clear();
                groupChannels.addAll(list);
                groupLoadPending = false;
                // The adapter gets its own copy, so later changes to groupChannels do not alter
                // the list it diffs against.
                if (channelAdapter2 != null) channelAdapter2.submitList(new ArrayList<>(list));
            });
        });
    }

    public void loadChannelsForGroup(AppDatabase db, long groupId) {
        loadChannelsForGroup(groupId);
    }

    /**
     * Only groups of type "LIVE" in the active playlist; a null DAO result becomes an empty list.
     */
    public ArrayList<GroupEntity> loadVisibleGroups(AppDatabase db) {
        List<GroupEntity> groups = db.groupDao().listByPlaylistType(getActivePlaylistId(), "LIVE");
        return groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    /** Plays [channel]: its stream, its overlay, and (after a while) its history entry. */
    public void switchToChannel(ChaineTVEntity channel) {
        // A null channel leaves the current playback alone.
        if (channel == null) return;
        // Cleared before playback and the programme lookup, so the lookup uses the current time
        // and not an old catch-up start.
        catchupActive = false;
        setCurrentChannel(channel);
        playUrl(channel.programTitle);
        bindChannelInfo(channel);
        setInfoOverlayVisible(true);
        // Any history entry still pending for the previous channel is cancelled inside
        // scheduleHistoryEntry.
        scheduleHistoryEntry(channel);
        // The EPG query runs on the executor; only the view update goes back to the UI thread.
        runInBackground(() -> {
            EPGEntity program = findCurrentProgram(channel);
            runOnUiThread(() -> showOverlaySubtitle(program));
        });
    }

    /**
     * Nothing happens before a channel plays; the task runs on the executor with the current group
     * id.
     */
    public void switchToNextChannel() {
        if (currentChannel != null) runInBackground(new ChannelSwitchTask(this, currentGroupId, 0));
    }

    public void switchToPreviousChannel() {
        if (currentChannel != null) runInBackground(new ChannelSwitchTask(this, currentGroupId, 3));
    }

    /** Zaps to the channel with the given number in the current group (1-based position). */
    public void switchToChannelNumber(int number) {
        // Example: with 20 channels, 5 plays groupChannels[4]; 0 or 21 is ignored. Before the
        // group list loads, every number is ignored.
        if (number >= 1 && number <= groupChannels.size()) switchToChannel(groupChannels.get(number - 1));
    }

    /**
     * Plays the second entry of the history manager's recent list; with fewer than two entries
     * nothing happens.
     */
    public void playLastChannel() {
        ArrayList<ChaineTVEntity> recent = dialogHelper == null ? null : dialogHelper.getRecentChannels();
        if (recent != null && recent.size() > 1) switchToChannel(recent.get(1));
    }

    private void scheduleHistoryEntry(ChaineTVEntity channel) {
        // Cancels the previous pending entry, so zapping quickly through channels records none of
        // them.
        if (hideUiRunnable != null) backgroundHandler.removeCallbacks(hideUiRunnable);
        hideUiRunnable = () -> {
            // Rechecks when it fires: switching from A at 0 s to B at 3 s cancels A's entry, and B
            // is recorded at 13 s only if it is still playing then.
            if (currentChannel != null && currentChannel.channelId == channel.channelId && dialogHelper != null) {
                dialogHelper.addToHistory(channel);
            }
        };
        backgroundHandler.postDelayed(hideUiRunnable, getHistoryWatchThreshold());
    }

    /**
     * Returns the text "null" for a null channel, so logs never see a null reference.
     */
    public static String channelNameOf(ChaineTVEntity channel) {
        return channel == null ? "null" : channel.getDisplayName();
    }

    public static String getChannelName(ChaineTVEntity channel) {
        return channelNameOf(channel);
    }

    /**
     * With a null channel the group text comes back as it is, which may itself be null.
     */
    public String buildChannelTitle(ChaineTVEntity channel, String group) {
        // Example: the channel at index 2 of groupChannels is titled with number 3; a channel
        // missing from the list, or a list not loaded yet, gets its plain name.
        if (channel == null) return group;
        // Numbered as the live home numbers its rows, by place in the group: the number that number zapping takes.
        for (int i = 0; i < groupChannels.size(); i++) {
            if (groupChannels.get(i).channelId == channel.channelId) return getString(R.string.epg_channel_numbered_name, i + 1, channel.getDisplayName());
        }
        return channel.getDisplayName();
    }

    /**
     * Takes the digits of the last path segment, with or without an extension: ".../123.ts" gives
     * "123"; a URL not ending in digits gives null.
     */
    public static String extractChannelId(String url) {
        if (url == null) return null;
        Matcher matcher = Pattern.compile("/(\\d+)(?:\\.\\w+)?$").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Example: playlist 7 and tvgId "abc" give "7:abc"; a null tvgId becomes the text "null" in
     * the key.
     */
    public static String buildEpgCacheKey(ChaineTVEntity channel, long playlistId) {
        return playlistId + ":" + (channel == null ? "" : channel.tvgId);
    }

    /**
     * Example: "12" gives 12; null or "x1" gives the fallback; a number too large for an int also
     * gives the fallback.
     */
    private static int parseIntOrDefault(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ================= EPG =================

    private static String xmltv(long millis) {
        // XMLTV time in UTC with an explicit "+0000" offset: epoch 0 gives "19700101000000 +0000".
        // A new formatter is made per call because SimpleDateFormat holds state and this runs on
        // several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Local midnight of the date and of the next day, in the device zone; on a daylight-saving
     * change the span is 23 or 25 hours rather than 24.
     */
    private long[] dayBounds(LocalDate date) {
        org.threeten.bp.ZoneId zone = org.threeten.bp.ZoneId.systemDefault();
        long start = date.atStartOfDay(zone).toInstant().toEpochMilli();
        long end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return new long[]{start, end};
    }

    /** The programme airing now on [channel], from the imported EPG; null when none. */
    public EPGEntity findCurrentProgram(ChaineTVEntity channel) {
        // No tvgId means the channel has no EPG link, so null is returned without querying.
        if (channel == null || TextUtils.isEmpty(channel.tvgId)) return null;
        try {
            // During catch-up the lookup time is the programme's start, so the overlay names the
            // replayed programme; any database error is logged and treated as no programme.
            return AppDatabase.getInstance(this).epgDao().findProgramAt(getActivePlaylistId(), channel.tvgId, xmltv(catchupActive ? timeshiftStartMs : System.currentTimeMillis()));
        } catch (Exception e) {
            Log.w(TAG, "findCurrentProgram", e);
            return null;
        }
    }

    /**
     * Start of the selected day in the device zone, for every channel.
     */
    public long resolveStartTime(ChaineTVEntity channel) {
        return dayBounds(selectedDate)[0];
    }

    /** Programmes of [channel] between [start] and [end], paired with the time they were read. */
    public kotlin.Pair<Long, ArrayList<EPGEntity>> fetchEpgPrograms(ChaineTVEntity channel, long end, long start, LocalDate date) {
        // Note the argument order: end comes before start. A null channel, missing tvgId or null
        // DAO result gives an empty list, paired with the read time.
        ArrayList<EPGEntity> programs = channel == null || TextUtils.isEmpty(channel.tvgId) ? null
                : AppDatabase.getInstance(this).epgDao().findProgramsBetween(getActivePlaylistId(), channel.tvgId, xmltv(start), xmltv(end));
        return new kotlin.Pair<>(System.currentTimeMillis(), programs == null ? new ArrayList<>() : programs);
    }

    /** Programmes of [channel] on [date], shown in the programme list. */
    public void loadProgramsForDate(ChaineTVEntity channel, LocalDate date) {
        if (channel == null) return;
        // A null date means today. The field is set on the caller's thread before the query
        // starts.
        selectedDate = date == null ? LocalDate.now() : date;
        // The bounds are computed now, so the query covers the day chosen at call time even if
        // selectedDate changes while it runs.
        long[] day = dayBounds(selectedDate);
        runInBackground(() -> {
            ArrayList programs;
            try {
                programs = AppDatabase.getInstance(this).epgDao().findProgramsBetween(getActivePlaylistId(), channel.tvgId, xmltv(day[0]), xmltv(day[1]));
            } catch (Exception e) {
                // A failed query shows as an empty programme list rather than an error.
                programs = new ArrayList();
            }
            ArrayList result = programs == null ? new ArrayList() : programs;
            // Cached from the executor thread under playlistId:tvgId with the time read, for
            // getCachedEpgEntry.
            epgCache.put(buildEpgCacheKey(channel, getActivePlaylistId()), new Pair<>(System.currentTimeMillis(), result));
            // Both the guide list and the navigator's programme column get the same list.
            runOnUiThread(() -> {
                if (channelAdapter3 != null) channelAdapter3.setPrograms(channel, selectedDate, result);
                if (epgAdapter != null) epgAdapter.setPrograms(channel, selectedDate, result);
            });
        });
    }

    public void loadEpgForDate(ChaineTVEntity channel, LocalDate date) {
        loadProgramsForDate(channel, date);
    }

    public void loadAndFillEpg(ChaineTVEntity channel, boolean force) {
        loadProgramsForDate(channel, selectedDate);
    }

    public void refreshEpg(ChaineTVEntity channel) {
        loadProgramsForDate(channel, selectedDate);
    }

    /**
     * Resets the day to today and moves the strip's highlight, without reloading programmes.
     */
    public void selectChannelDate(ChaineTVEntity channel) {
        selectedDate = LocalDate.now();
        if (dateAdapter != null) dateAdapter.setSelectedDate(toLocalDate(selectedDate));
    }

    /**
     * Reloads the current channel's programmes for selectedDate; nothing happens before a channel
     * plays.
     */
    public void updateDateSelection() {
        if (currentChannel != null) loadProgramsForDate(currentChannel, selectedDate);
    }

    /**
     * -999 is the favourites id, the same one getChannelsForSelection checks.
     */
    public long getPlaybackGroupId() {
        return favoritesPlayback || inFavoritesMode ? -999L : currentGroupId;
    }

    public long getSelectedGroupId() {
        return currentGroupId;
    }

    /** Cached programmes under [key] if read less than five minutes before [now]. */
    public Pair<Long, ArrayList> getCachedEpgEntry(long now, String key) {
        Pair<Long, ArrayList> entry = epgCache.get(key);
        // Limit is 5 × 60 000 = 300 000 ms: an entry 299 999 ms old is returned, one 300 001 ms
        // old is not, and exactly 300 000 still counts as fresh.
        if (entry == null || now - entry.first > 5 * 60_000L) return null;
        return entry;
    }

    /** Index of the programme airing now in [programs] (EPGEntity rows), or -1. */
    public int findCurrentProgramIndex(List programs) {
        // Uses the wall clock even during catch-up and returns the first matching row; rows that
        // are not EPGEntity are skipped but keep their positions.
        long now = System.currentTimeMillis();
        for (int i = 0; i < programs.size(); i++) {
            Object item = programs.get(i);
            if (item instanceof EPGEntity && ((EPGEntity) item).isCurrentProgram(now)) return i;
        }
        return -1;
    }

    /** Shows [programs] of the navigator's channel at [index] in the programme column. */
    public void applyNavigatorProgramList(List programs, int index, long preferredGroupId, long playbackGroupId) {
        if (programAdapter == null || programs == null) return;
        // The adapter gets a copy; the current-programme position follows from the same list.
        programAdapter.setPrograms(new ArrayList(programs));
        programAdapter.setCurrentProgramPosition(findCurrentProgramIndex(programs));
    }

    /**
     * Copies year, month and day across, e.g. a threeten date becomes the java.time date with the
     * same fields; null stays null.
     */
    public static java.time.LocalDate toLocalDate(LocalDate date) {
        return date == null ? null : java.time.LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    /**
     * Plays a past programme of the current channel through its Xtream timeshift URL
     * (server/timeshift/user/pass/minutes/yyyy-MM-dd:HH-mm/stream.ts). Returns false when the
     * channel has no archive (tv_archive, read by isLive) or its URL is not an Xtream live URL.
     */
    public boolean playCatchup(EPGEntity program) {
        if (program == null || currentChannel == null || !currentChannel.isLive()) return false;
        Long start = app.ui.ChannelSchedule.parseXmltv(program.startTime);
        Long end = app.ui.ChannelSchedule.parseXmltv(program.stopTime);
        // The programme must have begun before now; its end may still lie ahead. Unparsable start
        // or stop times refuse it.
        if (start == null || end == null || start >= System.currentTimeMillis()) return false;
        String url = buildTimeshiftUrl(currentChannel.programTitle, start, end);
        if (url == null) return false;
        // State changes only after a URL was built, so a refused programme leaves the live stream
        // and its state untouched.
        catchupActive = true;
        timeshiftStartMs = start;
        timeshiftEndMs = end;
        playUrl(url);
        showOverlaySubtitle(program);
        return true;
    }

    /**
     * Example: a live URL ending "live/u/p/123.m3u8" and a 60-minute programme give
     * ".../timeshift/u/p/60/<start as yyyy-MM-dd:HH-mm>/123.ts"; the extension is always .ts.
     */
    public static String buildTimeshiftUrl(String liveUrl, long start, long end) {
        if (liveUrl == null) return null;
        Matcher m = XTREAM_LIVE.matcher(liveUrl);
        if (!m.find()) return null;
        // Rounded down to whole minutes and never below 1: a 30-second span gives 0, raised to 1.
        long minutes = Math.max(1, (end - start) / 60000L);
        // This formatter uses the device's default zone, unlike xmltv, which uses UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        return m.group(1) + "/timeshift/" + m.group(2) + "/" + m.group(3) + "/" + minutes + "/" + format.format(new Date(start)) + "/" + m.group(4) + ".ts";
    }

    /**
     * Clears only the state; a catch-up stream keeps playing until another URL is played.
     */
    public void resetTimeshiftState() {
        catchupActive = false;
        timeshiftStartMs = 0L;
        timeshiftEndMs = 0L;
    }

    /**
     * Null makes showOverlaySubtitle show the "unavailable programme" text and hide the times.
     */
    public void clearCurrentProgram() {
        showOverlaySubtitle(null);
    }

    // ================= overlay =================

    public void bindChannelInfo(ChaineTVEntity channel) {
        if (channel == null) return;
        // The title carries the channel's number in the group when groupChannels already holds it.
        if (channelInfoText != null) channelInfoText.setText(buildChannelTitle(channel, currentGroupKey));
        // The channel's streamUrl is loaded as the logo image; with none, the previous logo stays
        // in the view.
        if (logoView != null && !TextUtils.isEmpty(channel.streamUrl)) {
            com.bumptech.glide.Glide.with(logoView).load(channel.streamUrl).into(logoView);
        }
    }

    /**
     * Shows a programme under the channel name: its title and times, from an EPG entry or the
     * info panel's programme ([app.ui.ProgramEntity]); null shows "unavailable".
     */
    public void showOverlaySubtitle(Object program) {
        String title = null;
        Long start = null;
        Long end = null;
        if (program instanceof EPGEntity) {
            EPGEntity epg = (EPGEntity) program;
            title = epg.title;
            start = app.ui.ChannelSchedule.parseXmltv(epg.startTime);
            end = app.ui.ChannelSchedule.parseXmltv(epg.stopTime);
        } else if (program instanceof app.ui.ProgramEntity) {
            app.ui.ProgramEntity entry = (app.ui.ProgramEntity) program;
            title = entry.title;
            // A time of 0 or less counts as unknown.
            start = entry.startTime > 0 ? entry.startTime : null;
            end = entry.endTime > 0 ? entry.endTime : null;
        }
        // Another object type than the two handled leaves the title empty and the times hidden,
        // since title, start and end stay null.
        if (infoTextView != null) infoTextView.setText(program == null ? getString(R.string.programguide_unavailable_program) : title);
        if (infoTitleView != null) {
            String times = null;
            // Both ends must be known; e.g. 20:00 to 21:30 shows "20:00 - 21:30" in the device's
            // locale.
            if (start != null && end != null) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                times = format.format(new Date(start)) + " - " + format.format(new Date(end));
            }
            infoTitleView.setText(times);
            infoTitleView.setVisibility(times == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Showing restarts the 5 s countdown; hiding cancels it so a stale task can't fire.
     */
    public void setInfoOverlayVisible(boolean visible) {
        if (overlayContainer != null) overlayContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Removal comes before the new post, so only one hide task is ever pending.
        overlayHandler.removeCallbacks(hideOverlayTask);
        if (visible) overlayHandler.postDelayed(hideOverlayTask, HIDE_OVERLAY_DELAY_MS);
    }

    public void setInfoVisible(boolean visible) {
        setInfoOverlayVisible(visible);
    }

    public void hideInfoOverlay() {
        setInfoOverlayVisible(false);
    }

    public void hideOverlayInfo() {
        setInfoOverlayVisible(false);
    }

    /**
     * Acts only on a visible overlay and does not cancel the pending hide task, which then finds
     * it already gone.
     */
    public void fadeOutOverlay() {
        if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
            overlayContainer.startAnimation(fadeOutAnimation3);
            overlayContainer.setVisibility(View.GONE);
        }
    }

    public void updateOverlayInfo() {
        if (currentChannel != null) bindChannelInfo(currentChannel);
    }

    /**
     * Restarts the countdown without changing visibility; if the overlay is already hidden, the
     * task just hides it again.
     */
    public void resetHideOverlayTimer() {
        overlayHandler.removeCallbacks(hideOverlayTask);
        overlayHandler.postDelayed(hideOverlayTask, HIDE_OVERLAY_DELAY_MS);
    }

    public void resetHideCountdown() {
        resetHideOverlayTimer();
    }

    /** The controller is used only while it shows (TvKeyHandler kind 1, PlayerTask kind 3). */
    public void showControls() {
        if (playerView == null) return;
        playerView.setUseController(true);
        playerView.showController();
    }

    /**
     * The controller is turned off after hiding so PlayerView won't show it again on its own at
     * the next key or touch.
     */
    public void hideControls() {
        if (playerView == null) return;
        playerView.hideController();
        playerView.setUseController(false);
    }

    /**
     * Leaves setUseController unchanged, so it only takes effect while showControls has enabled
     * the controller.
     */
    public void toggleControls() {
        if (playerView == null) return;
        if (playerView.isControllerFullyVisible()) playerView.hideController(); else playerView.showController();
    }

    public void updateControlsPanelState(boolean visible) {
    }

    public void showLoading() {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The message shows both in the empty-message view and as a toast; only fatal errors close the
     * activity, and player errors pass false.
     */
    public void showError(String message, boolean fatal) {
        if (emptyMessageView != null) {
            emptyMessageView.setText(message);
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (fatal) finish();
    }

    /**
     * Weekday, day, short month, two spaces and 24-hour time, in the device's locale.
     */
    public void updateDateTimeViews() {
        if (dateTimeView != null) dateTimeView.setText(new SimpleDateFormat("EEE d MMM  HH:mm", Locale.getDefault()).format(new Date()));
    }

    public void updateTimeLabels() {
        updateDateTimeViews();
    }

    public void updateTimeText(long positionMs) {
    }

    /**
     * Example: 120 gives "+120 ms", 0 gives "+0 ms", -40 gives "-40 ms" (the minus comes from the
     * number).
     */
    public void showOffsetText(TextView label, long offsetMs) {
        if (label != null) label.setText((offsetMs >= 0 ? "+" : "") + offsetMs + " ms");
    }

    public void updateLiveButtonVisibility() {
    }

    public void updateReplayButtonVisibility() {
    }

    public void syncTime(boolean force) {
        updateDateTimeViews();
    }

    public void onTimeZoneChanged() {
        updateDateTimeViews();
    }

    public void refreshUi() {
        updateOverlayInfo();
        updateDateTimeViews();
    }

    public void onFontRetrieved(Typeface typeface) {
        if (channelInfoText != null) channelInfoText.setTypeface(typeface);
    }

    // ================= navigator and panels =================

    public boolean isPanelVisible() {
        // True when either the channel browser or the guide shows; onKeyDown then leaves every key
        // but Back to the focused views.
        return navigatorVisible || isProgramGuideVisible();
    }

    /**
     * The browser is shown first, then the executor task is queued, then the guide is shown and
     * focused, then the current channel's programmes reload for selectedDate.
     */
    public void openPanel() {
        setChannelBrowserVisible(true);
        runInBackground(new app.ui.TvPlayerTask(this, 17));
        setProgramGuideVisible(true);
        updateDateSelection();
    }

    /** The channel browser: its group, channel and programme columns (tv_channel_browser); the guide stays until closed. */
    public void setChannelBrowserVisible(boolean visible) {
        navigatorVisible = visible;
        // Looked up by id on each call, as no field holds this view.
        View browser = findViewById(R.id.tv_channel_browser);
        if (browser != null) browser.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The guide: the date strip over the programmes of the channel (tv_navigator). */
    public void setProgramGuideVisible(boolean visible) {
        View navigator = findViewById(R.id.tv_navigator);
        if (navigator != null) navigator.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Focus goes to the programme list so the remote keys reach its TvKeyHandler straight
        // away.
        if (visible && categoryRecyclerView != null) categoryRecyclerView.requestFocus();
    }

    public boolean isProgramGuideVisible() {
        View navigator = findViewById(R.id.tv_navigator);
        return navigator != null && navigator.getVisibility() == View.VISIBLE;
    }

    public void closeNavigationPanel() {
        setChannelBrowserVisible(false);
        setProgramGuideVisible(false);
    }

    public void closeProgramGuide() {
        closeNavigationPanel();
    }

    /**
     * Rebinds every channel row with the "SELECTION_CHANGED" payload, keeping the rows and their
     * focus.
     */
    public void refreshNavigator() {
        if (channelAdapter2 != null) channelAdapter2.notifyItemRangeChanged(0, channelAdapter2.getItemCount(), "SELECTION_CHANGED");
    }

    public void setNavColumnFocus(int column, boolean requestFocus) {
        activeNavColumn = column;
        selectFocusColumn(column, requestFocus);
    }

    public void selectFocusColumn(int column, boolean requestFocus) {
        activeNavColumn = column;
        // 0 is the group column, 1 the channel column, and any other value, e.g. 2 or 5, the
        // programme column.
        RecyclerView target = column == 0 ? channelList : column == 1 ? channelListView : epgRecyclerView;
        if (requestFocus && target != null) target.requestFocus();
    }

    public void selectFocusedItem() {
        View focused = getCurrentFocus();
        if (focused != null) focused.performClick();
    }

    public static boolean moveSelection(RecyclerView list, int keyCode) {
        return moveFocusByKey(list, keyCode);
    }

    /**
     * Handles only DPAD up and down; any other key, no focused row or a move past either end
     * returns false so the caller can handle the key. Example: focus on row 0 and UP gives -1, so
     * false.
     */
    public static boolean moveFocusByKey(RecyclerView list, int keyCode) {
        if (list == null) return false;
        View focused = list.getFocusedChild();
        if (focused == null) return false;
        int position = list.getChildAdapterPosition(focused);
        int next = keyCode == KeyEvent.KEYCODE_DPAD_UP ? position - 1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? position + 1 : position;
        // next == position is true only for keys other than up and down.
        if (list.getAdapter() == null || next < 0 || next >= list.getAdapter().getItemCount() || next == position) return false;
        list.scrollToPosition(next);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(next);
        // If the target row isn't laid out yet no holder is found and focus stays put, though true
        // is still returned.
        if (holder != null) holder.itemView.requestFocus();
        return true;
    }

    /** The history panel shows its list when it has rows, else the empty text. */
    public void updateHistoryVisibility() {
        // A list with one row or none counts as empty, as does a missing list or adapter.
        boolean empty = historyRecyclerView == null || historyRecyclerView.getAdapter() == null
                || historyRecyclerView.getAdapter().getItemCount() <= 1;
        if (historyRecyclerView != null) historyRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (emptyHistoryView != null) emptyHistoryView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** The channel playing, under the programme list's name. */
    public ChaineTVEntity getCurrentChannelEntity() {
        return currentChannel;
    }

    /** Plays [channel] live (leaving a catch-up programme). */
    public void playLiveChannel(ChaineTVEntity channel) {
        switchToChannel(channel);
    }

    /** Hides the programme list of the channel. */
    public void hideProgramList() {
        if (programListView != null) programListView.setVisibility(View.GONE);
    }

    public void hideHistoryPanel() {
        historyVisible = false;
        if (historyPanel != null) historyPanel.setVisibility(View.GONE);
    }

    public void showHistoryPanel() {
        historyVisible = true;
        if (historyPanel != null) historyPanel.setVisibility(View.VISIBLE);
    }

    public void showPremiumNavigator() {
        openPanel();
    }

    public void showSettingsDialog() {
        openSettingsMenu();
    }

    public void openSettingsMenu() {
        String[] items = {getString(R.string.tv_audio_tracks), getString(R.string.tv_subtitles), getString(R.string.tv_video_tracks), getString(R.string.tv_aspect_ratio)};
        // Items 0 to 2 open the audio, subtitle and video track dialogs; item 3 cycles the resize
        // mode rather than opening the aspect-ratio dialog.
        new AlertDialog.Builder(this).setItems(items, (d, which) -> {
            if (which == 0) showAudioTrackDialog(this);
            else if (which == 1) showSubtitleTrackDialog(this);
            else if (which == 2) showVideoTrackDialog(this);
            else cycleAspectRatio();
        }).show();
    }

    public void showAudioOffsetDialog() {
        if (audioOffsetPanel != null) audioOffsetPanel.setVisibility(View.VISIBLE);
    }

    public void showDiagnostics(boolean restart) {
        if (restart) restartPlayer("diagnostics");
    }

    /**
     * The index in this table is the aspectRatioChoice value: 0 fit, 1 fill, 2 fixed height, 3
     * fixed width.
     */
    private static final int[] ASPECT_RATIO_MODES = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH};

    /** The aspect-ratio dialog's index of the video's resize mode (0 when it has another). */
    public int aspectRatioIndex() {
        int mode = playerView != null ? playerView.getResizeMode() : AspectRatioFrameLayout.RESIZE_MODE_FIT;
        // RESIZE_MODE_ZOOM, which cycleAspectRatio can set, isn't in the table, so it reports 0.
        for (int i = 0; i < ASPECT_RATIO_MODES.length; i++) if (ASPECT_RATIO_MODES[i] == mode) return i;
        return 0;
    }

    /** Applies the aspect-ratio dialog's choice [index] to the video. */
    public void applyAspectRatio(int index) {
        // An index outside 0 to 3 falls back to 0, fit.
        aspectRatioChoice = index >= 0 && index < ASPECT_RATIO_MODES.length ? index : 0;
        if (playerView != null) playerView.setResizeMode(ASPECT_RATIO_MODES[aspectRatioChoice]);
    }

    private void cycleAspectRatio() {
        if (playerView == null) return;
        int mode = playerView.getResizeMode();
        // Cycles fit, zoom, fill, then back to fit; fixed height or fixed width also goes to fit.
        playerView.setResizeMode(mode == AspectRatioFrameLayout.RESIZE_MODE_FIT ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /** Lets the user pick one track of [type]; the choice becomes an override of the selector. */
    private static void showTrackDialog(VideoPlayerActivity_TV activity, int type, int titleRes) {
        if (activity.player == null) return;
        List<String> labels = new ArrayList<>();
        List<TrackGroup> groups = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        // Subtitles get an extra "off" row first, marked by a null group and index -1, so the text
        // dialog always has at least one row.
        if (type == C.TRACK_TYPE_TEXT) {
            labels.add(activity.getString(R.string.tv_track_off));
            groups.add(null);
            indices.add(-1);
        }
        for (Tracks.Group group : activity.player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // Label fallback: the format's label, then its language, then the height (a
                // 720-pixel track gives "720p"), then the row's 1-based place.
                String label = format.label != null ? format.label : format.language != null ? format.language
                        : format.height > 0 ? format.height + "p" : String.valueOf(labels.size() + 1);
                labels.add(label);
                groups.add(group.getMediaTrackGroup());
                indices.add(i);
            }
        }
        // Only audio or video can reach this, as the subtitle list always holds the "off" row.
        if (labels.isEmpty()) {
            Toast.makeText(activity, R.string.tv_no_tracks, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(titleRes).setItems(labels.toArray(new String[0]), (d, which) -> {
            // Rechecked because the player may have been released while the dialog was open.
            if (activity.player == null) return;
            androidx.media3.common.TrackSelectionParameters.Builder builder = activity.player.getTrackSelectionParameters().buildUpon();
            // "Off" disables the whole track type; choosing a track re-enables the type before
            // overriding it, so a subtitle turned off earlier comes back.
            if (groups.get(which) == null) {
                builder.setTrackTypeDisabled(type, true);
            } else {
                builder.setTrackTypeDisabled(type, false).setOverrideForType(new TrackSelectionOverride(groups.get(which), indices.get(which)));
            }
            activity.player.setTrackSelectionParameters(builder.build());
        }).show();
    }

    public static void showAudioTrackDialog(VideoPlayerActivity_TV activity) {
        showTrackDialog(activity, C.TRACK_TYPE_AUDIO, R.string.tv_audio_tracks);
    }

    public static void showSubtitleTrackDialog(VideoPlayerActivity_TV activity) {
        showTrackDialog(activity, C.TRACK_TYPE_TEXT, R.string.tv_subtitles);
    }

    public static void showVideoTrackDialog(VideoPlayerActivity_TV activity) {
        showTrackDialog(activity, C.TRACK_TYPE_VIDEO, R.string.tv_video_tracks);
    }

    // ================= keys =================

    public boolean handleRemoteKeyAction(Object target) {
        return false;
    }

    public void handleSecondaryEnter() {
        setInfoOverlayVisible(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key counts as activity, even one the panels consume.
        lastActivityTime = System.currentTimeMillis();
        boolean controlsShown = playerView != null && playerView.isControllerFullyVisible();
        // With a panel or the controls showing, all keys but Back go to the default handling, so
        // focused lists and controls move instead of zapping.
        if ((isPanelVisible() || controlsShown) && keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        // Each digit is appended and shown in the title; the zap waits for a 1.5 s pause, so
        // typing 1 then 2 in time tunes channel 12.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            numberBuffer.append(keyCode - KeyEvent.KEYCODE_0);
            if (channelInfoText != null) channelInfoText.setText(numberBuffer.toString());
            setInfoOverlayVisible(true);
            overlayHandler.removeCallbacks(numberZap);
            // Reposting restarts the wait at each digit.
            overlayHandler.postDelayed(numberZap, 1500L);
            return true;
        }
        switch (keyCode) {
            // Up and channel-up go to the next channel, down and channel-down to the previous one.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchToNextChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchToPreviousChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Over the channel overlay, Enter brings the player controls.
                if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
                    hideInfoOverlay();
                    showControls();
                } else {
                    setInfoOverlayVisible(true);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                openPanel();
                return true;
            case KeyEvent.KEYCODE_MENU:
                openSettingsMenu();
                return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                playLastChannel();
                return true;
            // Back closes the topmost layer first: controls, then the panels, then the history;
            // only with none open does it fall to the default handling.
            case KeyEvent.KEYCODE_BACK:
                if (controlsShown) {
                    hideControls();
                    return true;
                }
                if (isPanelVisible()) {
                    closeNavigationPanel();
                    return true;
                }
                if (historyVisible) {
                    hideHistoryPanel();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs 1.5 s after the last digit on the main thread.
     */
    private final Runnable numberZap = () -> {
        int number = parseIntOrDefault(numberBuffer.toString(), -1);
        // The buffer is emptied before zapping, so the next digit starts a new number even if the
        // zap is ignored.
        numberBuffer.setLength(0);
        // Puts the channel title back over the digits typed. A value of 0, or one too large for an
        // int (parsed as -1), does not zap.
        updateOverlayInfo();
        if (number > 0) switchToChannelNumber(number);
    };

    /** The channels the list task checks before showing them: those of the current group. */
    public final class ChannelSource {
        /**
         * Returns a copy, so the caller's list stays as it was when loadChannelsForGroup later
         * clears and refills groupChannels.
         */
        public ArrayList<ChaineTVEntity> getChannels() {
            return new ArrayList<>(groupChannels);
        }
    }

    /** Re-applies the controls panel state once the shown channel list has laid out (DispatchRunnable kind 16). */
    public void refreshControls() {
        updateControlsPanelState(isChannelListVisible2);
    }
}
