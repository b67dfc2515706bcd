/*
 * Background work for playback and search, chosen by mode: resuming a film from saved progress
 * before launching its player, running a global search, or prefetching a channel's EPG programs
 * into the player's cache. Results reach the UI only through runOnUiThread, or through the
 * player's cache in the EPG branch. The first constructor takes the mode from its caller. The
 * second always sets mode 2, which falls into the EPG branch, and stores the start-time fallback
 * and end time in the shared long fields.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.FilmProgressEntity;
import org.threeten.bp.LocalDate;
import app.session.SessionManager2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * One Runnable serving three jobs chosen by mode. The generic fields are cast in run() by mode, so
 * their types must match or a ClassCastException is thrown. Mode 0 needs FilmsActivity,
 * FilmEntity, Intent and ExecutorService. Mode 1 needs GlobalSearchActivity and three Strings. Any
 * other mode needs VideoPlayerActivity_TV, ChaineTVEntity, LocalDate and a String key.
 */
public final class PlaybackTask implements Runnable {
    public final int mode;

    public PlaybackTask(BaseActivity activity, long dbLoadStartMs, long endTime, Serializable payload, Object extra, Object extra2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.fallbackTime = dbLoadStartMs;
        this.endTime = endTime;
        this.payload = payload;
        this.extra = extra;
        this.extra2 = extra2;
    }

    public final BaseActivity activity;
    public final long fallbackTime;
    public final long endTime;
    public final Serializable payload;
    public final Object extra;
    public final Object extra2;

    public PlaybackTask(VideoPlayerActivity_TV videoPlayerActivity_TV, ChaineTVEntity chaineTVEntity, long fallbackTime, long endTime, LocalDate epgDate, String cacheKey) {
        this.mode = 2;
        this.activity = videoPlayerActivity_TV;
        this.payload = chaineTVEntity;
        this.fallbackTime = fallbackTime;
        this.endTime = endTime;
        this.extra = epgDate;
        this.extra2 = cacheKey;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                long fallback = fallbackTime;
                long end = endTime;
                FilmEntity entity = (FilmEntity) payload;
                Intent intent = (Intent) extra;
                ExecutorService executorService = (ExecutorService) extra2;
                FilmsActivity filmsActivity = (FilmsActivity) activity;
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                try {
                    // The two long fields go to the progress query as given. A saved position is
                    // used only when it is above zero and the film is not marked watched, so a
                    // watched film gets no resume extras.
                    FilmProgressEntity findProgress = filmsActivity.database.filmProgressDao().getProgress(entity.id, fallback, end);
                    if (findProgress != null && findProgress.getProgress() > 0 && !findProgress.isWatched()) {
                        intent.putExtra("start_position", findProgress.getProgress());
                        intent.putExtra("should_resume", true);
                    }
                } catch (Exception unused) {
                }
                filmsActivity.runOnUiThread(new IntentRunnable(filmsActivity, intent, 1));
                // The passed executor is shut down once the launch is handed off, so it serves
                // only this task; tasks already submitted still finish.
                executorService.shutdown();
                return;
            }
            case 1: {
                long fallback = fallbackTime;
                long end = endTime;
                String text = (String) payload;
                String extraText = (String) extra;
                String extra2Text = (String) extra2;
                int initToken = GlobalSearchActivity.sentinelValue;
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) activity;
                try {
                    // The search also gets the session's profile id, an offset of 0 and the
                    // current time in milliseconds. Any exception is reported on the UI thread by
                    // ErrorRunnable mode 0.
                    long currentTimeMillis = System.currentTimeMillis();
                    long profileId = SessionManager2.get(globalSearchActivity).getProfileId();
                    globalSearchActivity.searchCoordinator.search(fallback, profileId, end, text, extraText, 0, currentTimeMillis, extra2Text);
                } catch (Exception e) {
                    globalSearchActivity.runOnUiThread(new ErrorRunnable(globalSearchActivity, e, 0));
                }
                return;
            }
            default: {
                ChaineTVEntity channel = (ChaineTVEntity) payload;
                long end = endTime;
                LocalDate epgDate = (LocalDate) extra;
                String cacheKey = (String) extra2;
                VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) activity;
                try {
                    try {
                        long startTime = videoPlayerActivity_TV.resolveStartTime(channel);
                        // Channels without a usable start time use the task's fallback time
                        if (startTime <= 0) {
                            startTime = fallbackTime;
                        }
                        // For example, a resolved start time of 0 is replaced by fallbackTime
                        // before this fetch, which also receives the end time and the EPG date.
                        kotlin.Pair<Long, ArrayList<EPGEntity>> programs = videoPlayerActivity_TV.fetchEpgPrograms(channel, end, startTime, epgDate);
                        // Only non-empty results are cached, stored under cacheKey with the
                        // current time and a copy of the list, so an empty fetch leaves any
                        // earlier entry in place.
                        if (!programs.getSecond().isEmpty()) {
                            videoPlayerActivity_TV.epgCache.put(cacheKey, new Pair(Long.valueOf(System.currentTimeMillis()), new ArrayList(programs.getSecond())));
                        }
                    } catch (Exception e) {
                        // A failed prefetch is only logged at debug level, with the channel's
                        // display name.
                        Log.d("VideoPlayerActivity_TV", "Navigator prefetch skipped for channel " + channel.getDisplayName(), e);
                    }
                    return;
                } finally {
                    // The finally block runs on success, failure and empty results alike, so the
                    // key never stays in activeRequests after this task ends.
                    videoPlayerActivity_TV.activeRequests.remove(cacheKey);
                }
            }
        }
    }
}
