package playback

import android.os.Handler
import android.os.Looper
import androidx.leanback.app.p_2
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Watches a playing player for stalls; p_2 kind 28 is its periodic check. A position that stops
 * moving, frames that stop rendering or buffering that lasts too long, each past its threshold
 * (shorter for live streams), makes the player screen nudge its surface, recover or restart.
 * The check keeps its own baselines below; [start] and [stop] run and end it.
 */
class PlaybackHealthMonitor(@JvmField val callback: Callback) {

    /** The player screen a monitor watches. */
    interface Host {
        val player: ExoPlayer?
        val isLive: Boolean
        fun nudgeVideoSurface(): Boolean
        fun recoveryManager(): RecoveryManager
        fun restartPlayback(reason: String)
    }

    /** Tries a lighter recovery of a live stream before the screen restarts playback. */
    interface RecoveryManager {
        fun tryRecover(host: Host, reason: String): Boolean
    }

    /** What the monitor reports to: the screen, and whether a recovery may run now. */
    interface Callback {
        val activity: Host
        fun canRecover(): Boolean
    }

    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField var isRunning = false
    @JvmField var intervalMs = 1000L
    @JvmField var stallThresholdMs = 12000L
    @JvmField var liveStallThresholdMs = 8000L
    @JvmField var bufferingTimeoutMs = 30000L
    @JvmField var liveBufferingTimeoutMs = 15000L
    @JvmField var frameStallThresholdMs = 3000L
    @JvmField var nudgeCooldownMs = 10000L
    @JvmField var lastPositionMs = C.TIME_UNSET
    @JvmField var lastProgressTime = C.TIME_UNSET
    @JvmField var lastRenderedFrameCount = -1L
    @JvmField var frameStallStartTime = 0L
    @JvmField var lastNudgeTime = 0L
    @JvmField var bufferingStartTime = C.TIME_UNSET

    private val check = p_2(this, 28)

    fun start() {
        if (isRunning) return
        isRunning = true
        lastPositionMs = C.TIME_UNSET
        lastProgressTime = C.TIME_UNSET
        bufferingStartTime = C.TIME_UNSET
        frameStallStartTime = 0L
        handler.postDelayed(check, intervalMs)
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(check)
    }
}
