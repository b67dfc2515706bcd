/*
 * Looks up subtitles for a VideoPlayerActivity in the background and reports the outcome on the UI
 * thread. The constructor packs its arguments into generic fields and sets mode to 0. run() casts
 * those fields back, picks an id, and calls SubtitleConfigurator.fetchConfiguration through the
 * subtitle repository. It then posts either the result or a notice with runOnUiThread. On every
 * path it finishes by clearing the activity's isBuffering flag.
 */
package app.ui

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.albevo.wave_iptv.VideoPlayerActivity
import ra.ContentType
import ra.RepositoryRef
import sd.ServiceLocator
import ta.SubtitleConfigurator

/**
 * Runs the job chosen by [mode]: 0 loads subtitles for the player.
 */
class BackgroundTask : Runnable {
    /**
     * Selects the branch in run(). The only constructor sets it to 0, and any other value makes
     * run() do nothing.
     */
    val mode: Int
    val host: Any
    val origin: Any?
    val variant: Any?
    val extra: Any?
    val key: String?
    val additional: Any?
    val flag: Boolean

    /**
     * Parameters land in fields with unrelated names, for example resetByActivitySelectionHint
     * into origin and forceNoShow into extra. The casts at the top of run() must match these
     * assignments exactly, or they throw.
     */
    constructor(
        instance: VideoPlayerActivity,
        resetPlaybackState: String?,
        context: ContentType?,
        forceNoShow: Int?,
        isMainActivity: Int?,
        resetByActivitySelectionHint: String?,
        withMessage: Boolean
    ) {
        mode = 0
        host = instance
        key = resetPlaybackState
        variant = context
        extra = forceNoShow
        additional = isMainActivity
        origin = resetByActivitySelectionHint
        flag = withMessage
    }

    override fun run() {
        when (mode) {
            0 -> {
                val instance = host as VideoPlayerActivity
                val resetPlaybackState = key
                val context = variant as ContentType?
                val forceNoShow = extra as Int?
                val isMainActivity = additional as Int?
                val resetByActivitySelectionHint = origin as String?
                val withMessage = flag
                val keywords = VideoPlayerActivity.forcedSubtitleKeywords
                val startOpenSubs = SystemClock.elapsedRealtime()
                try {
                    // An explicit hint always wins. When it is null or "", episodes use the series
                    // TMDB id and everything else uses the item's own id. For example, a null hint
                    // with context EPISODE uses getSeriesTmdbId().
                    val effectiveId = if (TextUtils.isEmpty(resetByActivitySelectionHint)) {
                        if (context == ContentType.EPISODE) instance.getSeriesTmdbId() else instance.getTmdbId()
                    } else {
                        resetByActivitySelectionHint
                    }
                    // TextUtils.isEmpty treats null and "" alike. Without an id no lookup is made,
                    // and the notice is shown only when withMessage is true.
                    if (TextUtils.isEmpty(effectiveId)) {
                        if (withMessage) instance.runOnUiThread(ActivityAction(instance, 12))
                    } else {
                        // The repository is resolved from the application's ServiceLocator on each
                        // run. A failed cast here is an Exception, so the catch below handles it.
                        val repo = (ServiceLocator.fromContext(instance.applicationContext) as AppComponent)
                            .subtitleRepositoryProvider.get() as RepositoryRef
                        val langs = instance.buildSubtitleLanguages()
                        val startFind = SystemClock.elapsedRealtime()
                        // A null return means nothing was found. Any non-null configuration is
                        // handed to the UI below.
                        val sub = SubtitleConfigurator.fetchConfiguration(instance.applicationContext, repo, effectiveId, context, forceNoShow, isMainActivity, resetPlaybackState, langs)
                        if (sub == null) {
                            // No subtitles found
                            if (withMessage) instance.runOnUiThread(ActivityAction(instance, 13))
                        } else {
                            // The result is posted even when withMessage is false; that flag gates
                            // only the notices.
                            instance.runOnUiThread(DispatchTask(14, instance, sub, resetPlaybackState))
                        }
                    }
                } catch (t: Exception) {
                    // Catches every Exception from id lookup, repository access and fetching.
                    // Errors are not caught here.
                    Log.w("VideoPlayerActivity", "Erreur OpenSubtitles (injection)", t)
                    if (withMessage) instance.runOnUiThread(ActivityAction(instance, 14))
                } finally {
                    // Runs after the empty-id case, both lookup outcomes and exceptions alike.
                    instance.isBuffering = false
                }
            }
        }
    }
}
