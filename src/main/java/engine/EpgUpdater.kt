package engine

import android.content.Context
import android.util.Log
import app.net.ApiCredentials
import app.session.SessionManager2
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.workers.UpdateStageOutcome
import model.UpdateOptions
import model.UpdateType
import resume.ResumeState
import update.ProgressListener
import update.SyncContext
import update.UpdateServiceLogic
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The engine of the automatic update: runs one stage (films, series, live channels, EPG) of the
 * session's playlist through UpdateServiceLogic, and remembers across workers which stage comes
 * next and whether an update is under way.
 */
class EpgUpdater(@JvmField val context: Context) {
    private val state = context.getSharedPreferences("UpdateEngineState", Context.MODE_PRIVATE)
    private var forcedType: UpdateType? = null
    private var lockId: String? = null

    /** Starts a new update unless one is under way, which is then resumed. */
    fun prepare() {
        if (!isRunning()) {
            state.edit().putBoolean("running", true).putString("current_type", UpdateType.CONTENT.name).apply()
        }
    }

    fun isRunning(): Boolean = state.getBoolean("running", false)

    fun currentType(): UpdateType {
        forcedType?.let { return it }
        val name = state.getString("current_type", null) ?: return UpdateType.CONTENT
        return try {
            UpdateType.valueOf(name)
        } catch (e: IllegalArgumentException) {
            UpdateType.CONTENT
        }
    }

    fun setForcedType(type: UpdateType) {
        forcedType = type
    }

    /** Forgets an update left marked as under way. */
    fun clearState() {
        state.edit().remove("running").remove("current_type").apply()
        ResumeState(context, 0L).clear()
    }

    /** Ends this engine's use by a worker: the EPG lock it may hold is released. */
    fun finish() {
        lockId?.let { releaseLock(it) }
    }

    fun workerId(): String? = lockId

    fun releaseLock(id: String) {
        if (epgLock.compareAndSet(id, null)) {
            Log.d(TAG, "EPG lock released")
        }
        if (lockId == id) lockId = null
    }

    /** Marks this worker's EPG lock as still held (DispatchTask kind 24, every 15 s). */
    fun sendHeartbeat(id: String) {
        if (epgLock.get() == id) state.edit().putLong("epg_heartbeat", System.currentTimeMillis()).apply()
    }

    fun getTargetUserId(): Long = SessionManager2.getInstance(context).getUserId()

    fun getTargetPlaylistId(): Long = SessionManager2.getInstance(context).getPlaylistId()

    /**
     * Runs one stage. A stage left out by the options counts as completed. After the last stage
     * the update is no longer marked as under way.
     */
    fun runStage(type: UpdateType, options: UpdateOptions, cancelled: AtomicBoolean?): UpdateStageOutcome {
        val userId = getTargetUserId()
        val playlistId = getTargetPlaylistId()
        val listener = object : ProgressListener {
            override fun onProgress(percent: Int, message: String?) {
                context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                    .putString("last_update_status", message ?: "")
                    .putInt("last_update_progress", percent)
                    .apply()
            }

            override fun isCancelled(): Boolean = cancelled?.get() == true
        }
        return try {
            val db = AppDatabase.getInstance(context)
            val playlist = db.playlistDao().getPlaylistById(playlistId) ?: return UpdateStageOutcome.Failed
            val api = if ("id" == playlist.getType()) {
                ApiCredentials(playlist.getServerUrl(), playlist.getUsername(), playlist.getPassword())
            } else null
            val logic = UpdateServiceLogic(context, db, api, userId, playlistId, executor)
            val ok = when (type) {
                UpdateType.CONTENT -> when {
                    // An M3U playlist brings films, series and channels in one pass.
                    api == null -> SyncContext(context, db, userId, playlistId)
                        .syncPlaylist(playlist.getServerUrl(), options, listener)
                    options.includeFilms -> logic.updateFilms(listener)
                    else -> true
                }
                UpdateType.SERIES -> api == null || !options.includeSeries || logic.updateSeriesOptimized(listener)
                UpdateType.CHANNELS -> api == null || !options.includeChannels || logic.updateChannels(listener)
                UpdateType.EPG -> !options.includeEpg || runEpg(logic, listener)
            }
            if (!ok) return UpdateStageOutcome.Failed
            val next = when (type) {
                UpdateType.CONTENT -> UpdateType.SERIES
                UpdateType.SERIES -> UpdateType.CHANNELS
                UpdateType.CHANNELS -> if (options.includeEpg) UpdateType.EPG else null
                UpdateType.EPG -> null
            }
            if (next == null) {
                clearState()
            } else {
                state.edit().putString("current_type", next.name).apply()
            }
            forcedType = null
            UpdateStageOutcome.Completed
        } catch (e: Exception) {
            Log.e(TAG, "Stage $type failed", e)
            UpdateStageOutcome.Error
        }
    }

    /**
     * The EPG goes in resumable steps of at most 50 minutes under a lock owned by this engine; an
     * unfinished step fails so the worker schedules the next one.
     */
    private fun runEpg(logic: UpdateServiceLogic, listener: ProgressListener): Boolean {
        val id = UUID.randomUUID().toString()
        if (!epgLock.compareAndSet(null, id)) {
            Log.w(TAG, "EPG already running in another worker")
            return false
        }
        lockId = id
        try {
            val resume = ResumeState(context, TimeUnit.MINUTES.toMillis(50))
            val result = logic.updateEPGOptimizedWithChunking(resume.parsedCount(), resume, listener)
            if (result.success) {
                resume.clear()
                return true
            }
            if (!result.resumable) resume.clear()
            Log.w(TAG, "EPG step ended: " + result.message)
            return false
        } finally {
            releaseLock(id)
        }
    }

    companion object {
        private const val TAG = "UpdateEngine"
        private val epgLock = AtomicReference<String?>(null)
        private val executor = Executors.newFixedThreadPool(2)
    }
}
