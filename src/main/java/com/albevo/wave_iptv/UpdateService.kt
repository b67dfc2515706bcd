package com.albevo.wave_iptv

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.exoplayer.audio.SessionTaskRunnable
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.work.WorkManager
import app.net.ApiCredentials
import app.session.SessionManager2
import app.ui.BatchSaveTask
import app.ui.ContentHashCache
import app.ui.DataHolder
import app.ui.GroupCountCache
import app.ui.ServiceStopTask
import app.ui.UiTaskRunner
import app.ui.UpdateProcessor
import app.util.AppUtils
import app.util.DateUtils
import app.util.HttpFetch
import app.util.HttpsFallback
import app.util.LocaleHelper
import app.util.ThreadUtils
import app.util.XmltvDateUtils
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.entity.ContentHashEntity
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.workers.UpdateWorker
import com.oscar.flix.R
import app.ui.AppCache
import helpers.UpdateTaskRunnable
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipException
import kotlin.math.max
import model.UpdateOptions
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import support.UpdateBinder
import app.ui.EpgCommitTask
import update.ChannelBatchProcessor
import update.ProgressListener
import update.SyncContext
import util.EpgStats
import util.UpdateLock
import util.UpdateOwner
import util.UpdateCoordinator
import util.UpdateWakeLock

class UpdateService : Service() {

    /**
     * Built around this service instance and returned by onBind.
     */
    @JvmField
    val binder = UpdateBinder(this)

    // État de la mise à jour
    @JvmField
    var updating = false
    // True when the active playlist is an M3U one, which is imported without Xtream credentials.
    @JvmField
    var isM3uPlaylist = false
    /**
     * Null until credentials are loaded. startUpdate does nothing without it unless isM3uPlaylist
     * is set, and the channel, film and series updaters and both fallbacks dereference it with !!,
     * so they throw when it is missing.
     */
    @JvmField
    var apiClient: ApiCredentials? = null

    /**
     * Three threads; onDestroy shuts it down together with the other executors.
     */
    @JvmField
    val workerPool: ExecutorService =
        Executors.newFixedThreadPool(3)

    /**
     * Runs performUpdate's per-content UpdateTaskRunnable jobs and the ServiceStopTask jobs that
     * startUpdate queues. With two threads, at most two jobs run at once and the rest wait in the
     * queue, all inside performUpdate's 30-minute latch wait.
     */
    @JvmField
    val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(2)

    /**
     * A var because startUpdate and onCreate replace it once it has been shut down. Its single
     * thread runs the queued ServiceStopTask jobs and openDatabaseSync's UiTaskRunner one at a
     * time, in submission order.
     */
    @JvmField
    var scheduler: ExecutorService =
        Executors.newSingleThreadExecutor()

    /**
     * EPG insert batches run here while parsing continues on the calling thread.
     */
    @JvmField
    val insertExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Volatile because executor threads read it while recoverDatabase and onDestroy set it to null
     * or replace it. A null value makes shouldContinueUpdate return false, which stops the running
     * loops.
     */
    @JvmField
    @Volatile
    var database: AppDatabase? = null

    @JvmField
    val activeTasks: MutableMap<String, Any> = ConcurrentHashMap<String, Any>()

    /**
     * Cooperative stop flag, volatile so worker threads see a change without locking. cancelUpdate
     * and onDestroy set it; startUpdate and completeUpdate clear it. While it is set,
     * broadcastStatus drops every status except the cancellation message.
     */
    @JvmField
    @Volatile
    var stopRequested = false

    // Pour n’afficher l’avertissement qu’une seule fois par session
    @JvmField
    val cancelled2 = AtomicBoolean(false)

    /**
     * General-purpose map emptied by clearCaches along with the other in-memory sets.
     */
    @JvmField
    val cache = ConcurrentHashMap<String, Any>()

    /**
     * Caches, per key, the lowercased non-dummy tvg ids that isEpgEntityAllowed loads from
     * channelDao().getTvgIds. The key is the entity's channelId, which updateEPGOptimized fills
     * with the playlist id. After a successful channel refresh, updateChannels drops that
     * playlist's entry so the next guide run reloads it.
     */
    @JvmField
    val contentIndex = ConcurrentHashMap<Long, Set<String>>()

    @JvmField
    val seriesCache = HashMap<String, Any>()

    @JvmField
    val epgCache = HashMap<Long, MutableSet<String>>()

    /**
     * activeIds, processedIds and loadedSerieIds are emptied by clearCaches. startUpdate queues
     * ServiceStopTask mode 5 whenever any one of the three is empty.
     */
    @JvmField
    val activeIds = HashSet<Int>()

    @JvmField
    val processedIds = HashSet<Int>()
    @JvmField
    val cache2 = HashMap<String, Long?>()

    @JvmField
    val loadedSerieIds = HashSet<Int>()

    /**
     * Status text that onCreate restores from last_update_status and that onTaskRemoved writes
     * back while a run is active. setUpdating(false) blanks it.
     */
    @JvmField
    var currentStep: String? = ""
    // Listeners notifiés de la progression et de la fin de la mise à jour
    @JvmField
    val listeners: MutableList<ProgressListener?> = ArrayList<ProgressListener?>()

    /**
     * Latest progress per content type (films, series, channels, epg). reportContentProgress
     * broadcasts the integer average of every entry, not the value of the type being reported.
     */
    @JvmField
    val contentProgress = ConcurrentHashMap<String, Int>()

    /**
     * Progress value that onCreate restores from last_update_progress and onTaskRemoved persists.
     * setUpdating(false) and startUpdate reset it to 0.
     */
    @JvmField
    var counter = 0

    /**
     * userId and playlistId are -1 when no session is active. importPlaylist and performUpdate
     * reload both from SessionManager2 at the start of each run, and the DAO calls below are
     * scoped by the pair.
     */
    @JvmField
    var userId = -1L
    @JvmField
    var playlistId = -1L
    @JvmField
    var lastProgressTime = 0L

    @JvmField
    var currentPlaylistName: String? = ""

    @JvmField
    var partialUpdate = false

    @JvmField
    @Volatile
    var allowUpdate = true

    /**
     * Time of the last status that passed broadcastStatus's 500 ms throttle. It is separate from
     * the last_update_time preference, which records a finished run.
     */
    @JvmField
    var lastUpdateTime: Long = 0
    /**
     * Time of the last report that reportContentProgress did not discard as a repeat within 500
     * ms.
     */
    private var lastContentReportTime = 0L
    /**
     * Both reportContentProgress and broadcastStatus assign this pair, so the repeat check in
     * reportContentProgress compares against whichever of them wrote last.
     */
    @JvmField
    var currentStatus: String? = null
    @JvmField
    var currentProgress = 0
    /**
     * Exact-duplicate filter for broadcastStatus. The pair is assigned before the 500 ms throttle,
     * so a status the throttle drops still counts as sent, and an identical repeat of it is
     * dropped too.
     */
    @JvmField
    var lastBroadcastStatus: String? = null
    @JvmField
    var lastBroadcastProgress = 0
    /**
     * True once showNotification has called startForeground; later notifications then replace
     * notification 1001 through NotificationManager. finishUpdate, finishWithError and onDestroy
     * call stopForeground and clear it.
     */
    @JvmField
    var followupSuppressed = false

    /**
     * Set at the start of updateEPGOptimized from hasPlaylistContent. When true, a guide rebuild
     * is begun. importEpgEntries forwards the flag to AppUtils.importEpgEntries from
     * insertExecutor threads, hence volatile.
     */
    @JvmField
    @Volatile
    var epgReady = false


    companion object {
        /**
         * Numeric value of Context.MODE_PRIVATE, used when opening the IPTVPrefs preferences.
         */
        const val defaultMode: Int = 0

        private const val TAG = "UpdateService"

        /**
         * Both scheduling methods pass this as the 24-hour repeat interval of PeriodicWorkRequest;
         * the delay before the first run is computed separately with setInitialDelay.
         */
        private val INITIAL_DELAY_HOURS = 24.toLong()

        private val MIN_TIME_BETWEEN_UPDATES_MS = TimeUnit.HOURS.toMillis(12)

        /**
         * Lit de manière tolérante le contenu texte courant d'un élément XML.
         * En cas d'exception, le contenu est ignoré et le parser avance d'un événement.
         *
         * @param parser Parser XML positionné après le nom du tag ouvrant.
         * @param tag Nom du tag pour enrichir les logs.
         * @param encodingIssues Compteur d'anomalies à incrémenter si nécessaire.
         * @return Le contenu textuel lisible ou une chaîne vide en cas d'erreur.
         */
        @JvmStatic
        fun readTextOrEmpty(
            parser: XmlPullParser,
            tag: String,
            encodingIssues: AtomicInteger
        ): String {
            return try {
                parser.nextText()
            } catch (e: Exception) {
                encodingIssues.incrementAndGet()
                Log.w(
                    TAG,
                    "⚠️ EPG Parsing - Texte invalide dans <" + tag + ">, contenu ignoré (" + e.message + ")"
                )
                // nextText failed partway through, so the parser is moved one event forward and
                // the caller's loop does not resume on the failing event. A second failure is
                // ignored and the empty string is still returned.
                try {
                    parser.next()
                } catch (ignored: Exception) {
                }
                ""
            }
        }

        /**
         * First reconciles the auto_update_multi flag with the per-playlist
         * auto_update_multi_enabled_<id> keys, then takes one of three paths. Multi mode hands off
         * to scheduleMultiPlaylistUpdates on a background thread; active-only mode enqueues the
         * unique periodic work auto_update_work at the chosen hour; otherwise auto_update_work is
         * cancelled. remainderOfDayJob delays the first run by one extra day. This class calls it
         * from onCreate, onStartCommand and UpdateReceiver.
         */
        @JvmStatic
        fun scheduleAutoUpdateWithWorkManager(context: Context, remainderOfDayJob: Boolean) {
            Log.d(TAG, "🚀 scheduleAutoUpdateWithWorkManager appelé")

            val appContext = context.applicationContext
            val prefs: SharedPreferences =
                context.getSharedPreferences("IPTVPrefs", defaultMode)
            var multiEnabled = prefs.getBoolean("auto_update_multi", false)
            // True when at least one per-playlist key holds Boolean true. False values,
            // non-Boolean values and a failure to read the map all count as none.
            val hasAnyMultiEnabled = try {
                val all = prefs.all
                if (!all.isNullOrEmpty()) {
                    var found = false
                    for (entry in all.entries) {
                        val k = entry.key
                        if (k != null && k.startsWith("auto_update_multi_enabled_")) {
                            val v = entry.value
                            if (v is Boolean && v == true) {
                                found = true
                                break
                            }
                        }
                    }
                    found
                } else false
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de vérifier les préférences multi-playlists", e)
                false
            }

            // The flag follows the per-playlist keys: multi on with no playlist ticked is switched
            // off, and multi off with one ticked is switched on. Both writes use apply, so the
            // change is visible in memory at once and reaches disk later.
            if (multiEnabled && !hasAnyMultiEnabled) {
                // Inconsistence -> revenir au mode playlist active
                prefs.edit().putBoolean("auto_update_multi", false).apply()
                multiEnabled = false
                Log.d(TAG, "♻️ Auto-update multi désactivé (aucune playlist cochée) -> retour mode playlist active")
            } else if (!multiEnabled && hasAnyMultiEnabled) {
                prefs.edit().putBoolean("auto_update_multi", true).apply()
                multiEnabled = true
                Log.d(TAG, "♻️ Auto-update multi réactivé via les préférences playlists")
            }

            // Requires auto_update to be on; auto_update_active_only defaults to true. If
            // auto_update is on, active_only is false and multi mode is off, the else branch below
            // cancels the work.
            val activeOnly =
                (prefs.getBoolean("auto_update", false) && prefs.getBoolean(
                    "auto_update_active_only",
                    true
                ))

            Log.d(
                TAG,
                "📋 Auto-update activé: activeOnly=" + activeOnly + ", multi=" + multiEnabled
            )

            // shutdown() right after execute still lets the queued task run; it only refuses new
            // tasks. The thread therefore ends once scheduling finishes, and no idle executor is
            // left behind.
            if (multiEnabled) {
                // Planification multi-playlists sur un thread d'arrière-plan
                val multiExecutor = Executors.newSingleThreadExecutor()
                multiExecutor
                    .execute(
                        Runnable {
                            scheduleMultiPlaylistUpdates(
                                appContext,
                                remainderOfDayJob
                            )
                        }
                    )
                multiExecutor.shutdown()
                return
            }

            // The first run is at auto_update_hour:auto_update_minute, defaulting to 04:00. If
            // that time has already passed today, it moves to tomorrow: at 05:30, a 04:00 setting
            // gives a delay of 22 h 30 min. remainderOfDayJob adds another day, giving 46 h 30
            // min.
            if (activeOnly) {
                val hour = prefs.getInt("auto_update_hour", 4)
                val minute = prefs.getInt("auto_update_minute", 0)

                val now = Calendar.getInstance()
                val scheduledTime = Calendar.getInstance()
                scheduledTime[Calendar.HOUR_OF_DAY] = hour
                scheduledTime[Calendar.MINUTE] = minute
                scheduledTime[Calendar.SECOND] = 0

                if (scheduledTime.timeInMillis <= now.timeInMillis) {
                    scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⚠️ Heure passée, programmation pour demain")
                }

                if (remainderOfDayJob) {
                    scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⏭️ Programmation forcée au lendemain")
                }

                // Milliseconds until the first run; the value is also logged in whole minutes
                // below.
                val delayMillis = (scheduledTime.timeInMillis
                        - now.timeInMillis)

                // Only a connected network is required; the charging, idle, battery and storage
                // requirements are off, and no content-URI triggers are set.
                val constraints = Constraints(NetworkType.CONNECTED, false, false, false, false, -1, -1, LinkedHashSet<Constraints.ContentUriTrigger>())

                // Repeats every 24 hours after the initial delay, and a failed run is retried with
                // exponential backoff starting at 30 seconds. The auto_update tag lets
                // cancelAutoUpdateWork remove it by tag.
                val updateRequest = PeriodicWorkRequest.Builder(
                    UpdateWorker::class.java,
                    INITIAL_DELAY_HOURS,
                    TimeUnit.HOURS
                )
                    .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("auto_update")
                    .build()

                val workManager = WorkManager.getInstance(context)
                // REPLACE discards any existing periodic work of this name along with its timing,
                // so each call sets the next run to the time computed here.
                workManager.enqueueUniquePeriodicWork(
                    "auto_update_work",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    updateRequest
                )

                // The default-locale format is used only for log text.
                val sdf = SimpleDateFormat("HH:mm dd/MM")
                val summary = sdf.format(scheduledTime.time)
                val delayMinutes = delayMillis / 1000 / 60

                Log.d(
                    TAG,
                    "✅ Mise à jour automatique programmée avec WorkManager pour " + summary + " (délai: " + delayMinutes + " min)"
                )
                Log.d(
                    TAG,
                    "📋 WorkRequest ID: " + updateRequest.id
                )
                Log.d(
                    TAG,
                    "📋 Heure actuelle: " + SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(
                        now.time
                    )
                )
                Log.d(
                    TAG,
                    "📋 Heure prévue: " + SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(
                        scheduledTime.time
                    )
                )
                Log.d(
                    TAG,
                    "📋 Délai initial: " + delayMillis + "ms (" + delayMinutes + " minutes)"
                )

                // 🔍 Vérifier l'état du work après planification
                try {
                    // get() blocks the calling thread until WorkManager answers. The loop only
                    // logs each work's state, tags and attempt count, and any failure is logged
                    // rather than thrown.
                    val info = workManager.getWorkInfosForUniqueWork("auto_update_work")
                    val workInfoList = info.get() as List<WorkInfo?>?
                    for (workInfoObj in workInfoList!!) {
                        Log.d(TAG, "📋 Work State: " + workInfoObj!!.state)
                        Log.d(
                            TAG,
                            "📋 Work Tags: " + workInfoObj.tags
                        )
                        Log.d(
                            TAG,
                            "📋 Work RunAttemptCount: " + workInfoObj.runAttemptCount
                        )
                    }
                } catch (e: Exception) {
                    Log.w(
                        TAG,
                        "Impossible de vérifier l'état du work",
                        e
                    )
                }
            } else {
                // Cancels only the unique work named auto_update_work; per-playlist works named
                // auto_update_work_<id> stay scheduled.
                WorkManager.getInstance(context).cancelUniqueWork("auto_update_work")
                Log.d(
                    TAG,
                    "❌ Mise à jour automatique annulée"
                )
            }
        }

        /**
         * Planifie une mise à jour périodique par playlist cochée ("auto_update_multi_enabled_<id>"),
         * à l'heure choisie pour elle, et annule celles des playlists décochées.
         */
        @JvmStatic
        fun scheduleMultiPlaylistUpdates(context: Context, remainderOfDayJob: Boolean) {
            val prefs = context.getSharedPreferences("IPTVPrefs", defaultMode)
            val workManager = WorkManager.getInstance(context)
            // Per-playlist works take over from the single active-playlist work, so that work is
            // cancelled first and the two schedules are not both kept.
            workManager.cancelUniqueWork("auto_update_work")
            for ((key, value) in prefs.all) {
                if (!key.startsWith("auto_update_multi_enabled_")) continue
                // Keys whose suffix is not a number are skipped. For an unticked playlist, meaning
                // any value other than Boolean true, its own work is cancelled.
                val id = key.removePrefix("auto_update_multi_enabled_").toLongOrNull() ?: continue
                val workName = "auto_update_work_$id"
                if (value != true) {
                    workManager.cancelUniqueWork(workName)
                    continue
                }
                val now = Calendar.getInstance()
                val scheduledTime = Calendar.getInstance()
                // Per-playlist hour and minute default to 04:00 and follow the same roll-over
                // rules as the single-playlist schedule.
                scheduledTime[Calendar.HOUR_OF_DAY] = prefs.getInt("auto_update_multi_hour_$id", 4)
                scheduledTime[Calendar.MINUTE] = prefs.getInt("auto_update_multi_minute_$id", 0)
                scheduledTime[Calendar.SECOND] = 0
                if (scheduledTime.timeInMillis <= now.timeInMillis) scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                if (remainderOfDayJob) scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                // Each playlist gets its own unique work name with REPLACE, and the request
                // carries the id as input data under playlist_id.
                val request = PeriodicWorkRequest.Builder(UpdateWorker::class.java, INITIAL_DELAY_HOURS, TimeUnit.HOURS)
                    .setInitialDelay(scheduledTime.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints(NetworkType.CONNECTED, false, false, false, false, -1, -1, LinkedHashSet<Constraints.ContentUriTrigger>()))
                    .setInputData(Data.Builder().putLong("playlist_id", id).build())
                    .addTag("auto_update")
                    .build()
                workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.REPLACE, request)
                Log.d(TAG, "✅ Mise à jour automatique programmée pour la playlist " + id)
            }
        }

        /**
         * Valide l'éditeur de préférences et journalise les échecs de persistance.
         *
         * @param editor Instance d'éditeur à consolider synchroniquement.
         */
        @JvmStatic
        fun commitPreferences(editor: SharedPreferences.Editor) {
            // commit() writes synchronously on the calling thread and returns false on failure, so
            // the values are on disk before the caller broadcasts or returns. Failures and
            // exceptions are only logged.
            try {
                if (!editor.commit()) {
                    Log.w(
                        TAG,
                        "Échec de la persistance des préférences"
                    )
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Erreur lors de la persistance des préférences",
                    e
                )
            }
        }

        /**
         * Supprime les hash obsolètes en découpant les IDs en sous-listes de 900
         * pour rester sous la limite de variables SQL.
         *
         * @param contentTypeName Nom du type de contenu (vod, series, live).
         * @param userId Identifiant de l'utilisateur concerné.
         * @param playlistId Identifiant de la playlist concernée.
         * @param obsoleteIds Liste complète des IDs à traiter.
         */
        @JvmStatic
        fun deleteObsoleteHashes(
            contentHashDao: ContentHashDao,
            contentTypeName: String,
            userId: Long,
            playlistId: Long,
            obsoleteIds: ArrayList<Int>
        ) {
            // An empty list is not a no-op: it deletes every hash of this type for the user and
            // playlist. The callers in this class pass only non-empty lists.
            if (obsoleteIds.isEmpty()) {
                // Liste vide => suppression de tous les hash pour ce type
                contentHashDao.deleteAllForType(userId, playlistId, contentTypeName)
                return
            }
            var i = 0
            // Walks the ids in chunks of 900 to stay under the SQL variable limit. For 2000 ids
            // the slices are 0-900, 900-1800 and 1800-2000, logged as chunks 1/3, 2/3 and 3/3
            // because (2000 + 899) / 900 = 3. subList is a view of obsoleteIds, so that list must
            // not change during the loop.
            while (i < obsoleteIds.size) {
                val chunkStart = i
                val chunkEnd = Math.min(i + 900, obsoleteIds.size)
                val subList: MutableList<Int> =
                    obsoleteIds.subList(chunkStart, chunkEnd)
                try {
                    contentHashDao.deleteObsoleteForType(
                        contentTypeName,
                        userId,
                        playlistId,
                        subList
                    )
                    Log.v(
                        TAG,
                        String.format(
                            "Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)",
                            contentTypeName,
                            chunkStart / 900 + 1,
                            (obsoleteIds.size + 900 - 1) / 900,
                            subList.size
                        )
                    )
                } catch (e: Exception) {
                    // A failed chunk is logged and the loop moves on, so the remaining chunks are
                    // still deleted and the overall deletion can be partial.
                    Log.e(
                        TAG,
                        String.format(
                            "Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)",
                            contentTypeName,
                            chunkStart / 900 + 1
                        ),
                        e
                    )
                }
                i += 900
            }
        }

        /**
         * Formate une durée en millisecondes pour afficher le temps écoulé.
         */
        @JvmStatic
        fun formatDuration(durationMs: Long): String {
            // For example, 0 or a negative value gives 0 ms, 750 gives 750 ms, and 1234 gives 1.2
            // s. Locale.US keeps the decimal point whatever the device locale.
            return if (durationMs <= 0L) {
                "0 ms"
            } else if (durationMs < 1000L) {
                durationMs.toString() + " ms"
            } else {
                String.format(Locale.US, "%.1f s", durationMs.toDouble() / 1000.0)
            }
        }

        @JvmStatic
        fun isDummyName(value: String?): Boolean {
            // Null is not a dummy name. The test is a case-insensitive substring match, so
            // MyDummyFeed and DUMMY both count.
            if (value == null) {
                return false
            }
            val trimmed = value.trim()
            return trimmed.lowercase(Locale.ROOT).contains("dummy")
        }

        /**
         * Trace détaillée des durées pour l'EPG.
         */
        @JvmStatic
        fun logEpgDurations(
            downloadMs: Long,
            parseMs: Long,
            insertMs: Long,
            promotionMs: Long
        ) {
            Log.i(
                TAG,
                "[EPG] durations download=" + formatDuration(downloadMs) + " | parse=" + formatDuration(
                    parseMs
                ) + " | stagingInsert=" + formatDuration(insertMs) + " | promotion=" + formatDuration(
                    promotionMs
                )
            )
        }

        /**
         * Parse un timestamp XMLTV (yyyyMMddHHmmss, suivi éventuellement d'un décalage +hhmm / -hhmm)
         */
        @JvmStatic
        fun parseXmltvTimestamp(timestamp: String?): Long {
            // Anything shorter than the 14 date-time digits returns 0. updateEPGOptimized then
            // sees a stop time of 0 and counts the programme as too old.
            if (timestamp == null || timestamp.length < 14) return 0
            try {
                val year = timestamp.substring(0, 4).toInt()
                val month = timestamp.substring(4, 6).toInt() - 1
                val day = timestamp.substring(6, 8).toInt()
                val hour = timestamp.substring(8, 10).toInt()
                val minute = timestamp.substring(10, 12).toInt()
                val second = timestamp.substring(12, 14).toInt()

                // The digits are first read as UTC and then shifted by the offset. Calendar.set
                // keeps the milliseconds of the current time, so they are reset explicitly.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.set(year, month, day, hour, minute, second)
                calendar.set(Calendar.MILLISECOND, 0)

                // The offset is read from index 15, so exactly one separator is expected after the
                // digits. For example, time 203000 with +0200 is read as 20:30 UTC, and the 7 200
                // 000 ms offset is subtracted to give 18:30 UTC; -0130 adds 90 minutes instead. An
                // offset without a sign, or a string of exactly 15 characters, leaves the time as
                // UTC.
                if (timestamp.length > 15) {
                    val tz = timestamp.substring(15).trim { it <= ' ' }
                    if (tz.startsWith("+") || tz.startsWith("-")) {
                        val sign =
                            if (tz.startsWith("-")) -1 else 1
                        val tzHours = tz.substring(1, 3).toInt()
                        val tzMinutes =
                            if (tz.length > 3) tz.substring(3, 5).toInt() else 0
                        val offsetMs = sign * (tzHours * 60 + tzMinutes) * 60 * 1000
                        calendar.add(Calendar.MILLISECOND, -offsetMs)
                    }
                }

                return calendar.timeInMillis
            } catch (e: Exception) {
                // A non-numeric field or a truncated offset lands here and yields 0, which the
                // caller treats as a missing time.
                return 0
            }
        }
    }

    /**
     * Imports the session's playlist through SyncContext instead of the per-type updaters, then
     * refreshes the guide. It returns false after finishWithError when the session ids, the
     * database or the playlist row is missing. It returns false without finishing when the sync
     * fails or reports a failed item. Otherwise it returns the guide result, or true when the
     * guide is skipped. An automatic run forces every content type on.
     */
    fun importPlaylist(): Boolean {
        this.userId = SessionManager2.getInstance(this.applicationContext).getUserId()
        this.playlistId = SessionManager2.getInstance(this.applicationContext).getPlaylistId()
        if (this.userId == -1L || this.playlistId == -1L) {
            finishWithError(getString(R.string.update_error_user_playlist))
            return false
        }

        // Garantir l'initialisation du DAO
        recoverDatabase()
        val dbLocal = this.database
        if (dbLocal == null) {
            finishWithError(getString(R.string.update_database_init_failed))
            return false
        }

        val prefs =
            getSharedPreferences("IPTVPrefs", defaultMode)
        val isAutomaticUpdate = prefs.getBoolean(
            "is_auto_update_in_progress",
            false
        )
        val updateFilms = if (isAutomaticUpdate) true else prefs.getBoolean(
            "update_films",
            true
        )
        val updateSeries = if (isAutomaticUpdate) true else prefs.getBoolean(
            "update_series",
            true
        )
        val updateChannels = if (isAutomaticUpdate) true else prefs.getBoolean(
            "update_channels",
            true
        )
        val updateEpg = if (isAutomaticUpdate) true else prefs.getBoolean(
            "update_epg",
            true
        )
        val keepFavorites = prefs.getBoolean("keep_favorites", true)
        // The playlist row supplies the server URL for the sync and may receive a guide URL below.
        // A blank URL is rejected in the same way as a missing row.
        val cred: PlaylistEntity? = dbLocal.playlistDao().getPlaylistById(this.playlistId)
        if (cred == null) {
            finishWithError(getString(R.string.update_error_invalid_playlist))
            return false
        }
        val oserverUrl: String = cred.getServerUrl()
        if (TextUtils.isEmpty(oserverUrl)) {
            finishWithError(getString(R.string.update_error_invalid_playlist))
            return false
        }

        var trustworthy = true
        val sync = SyncContext(
            this.applicationContext,
            dbLocal,
            userId,
            playlistId
        )
        // The options carry only the films, series and channels flags; the guide is handled
        // separately after the sync.
        val opts =
            UpdateOptions(updateFilms, updateSeries, updateChannels)
        // This one-element array is written by the listener and read back after syncPlaylist. A
        // false value in it ends the import even when the sync itself returned true.
        val speedProbe = booleanArrayOf(true)
        // Connects the sync to the service: progress goes to broadcastStatus, cancellation follows
        // shouldContinueUpdate, and any unsuccessful item clears speedProbe[0].
        val targetLastId = object : ProgressListener {
            override fun onProgress(percent: Int, message: String?) {
                broadcastStatus(percent, message)
            }

            override fun isCancelled(): Boolean = !shouldContinueUpdate()

            override fun onItemState(status: String?, isSuccess: Boolean) {
                if (!isSuccess) speedProbe[0] = false
            }
        }
        if (!sync.syncPlaylist(oserverUrl, opts, targetLastId)) {
            return false
        } else {
            trustworthy = speedProbe[0]
        }
        // A guide named in the playlist's header serves a playlist given none of its own.
        if (TextUtils.isEmpty(cred.epgUrl) && !TextUtils.isEmpty(sync.epgUrl)) {
            // Saved before the trust check below, so the header's guide URL is kept even when an
            // item failed and the import returns false.
            cred.epgUrl = sync.epgUrl
            dbLocal.playlistDao().updatePlaylist(cred)
        }
        if (trustworthy == false) {
            return false
        }
        // EPG mis à jour en dernier
        if (updateEpg && shouldContinueUpdate()) {
            // The guide result becomes the return value, so a failed guide makes the whole import
            // report false.
            trustworthy = updateEPGOptimized()
        }
        return trustworthy
    }

    @JvmField
    var itemCount = -1

    /**
     * Runs one full refresh of the session playlist by spreading the enabled content types over
     * backgroundExecutor and waiting up to 30 minutes. An automatic run forces every type on; a
     * manual run follows the update_* preferences. It returns true when nothing was enabled, when
     * all tasks succeeded, or when they finished with failures. It returns false on timeout,
     * interruption or an exception, and last_update_time advances only on a true result.
     */
    fun performUpdate(): Boolean {
        // Recharger la playlist active à chaque mise à jour
        this.userId = SessionManager2.getInstance(this.applicationContext).getUserId()
        this.playlistId = SessionManager2.getInstance(this.applicationContext).getPlaylistId()
        if (this.userId == -1L || this.playlistId == -1L) {
            finishWithError(getString(R.string.update_error_user_playlist))
            return false
        }
        Log.d(
            TAG,
            "performUpdate: Démarrage avec userId=" + this.userId + ", playlistId=" + this.playlistId
        )

        recoverDatabase()

        // Vérifier les préférences de mise à jour
        val prefs =
            getSharedPreferences("IPTVPrefs", defaultMode)

        // Vérifier si c'est une mise à jour automatique en cours
        val isAutomaticUpdate = prefs.getBoolean(
            "is_auto_update_in_progress",
            false
        )

        val updateFilms: Boolean
        val updateSeries: Boolean
        val updateChannels: Boolean
        val updateEpg: Boolean

        if (isAutomaticUpdate) {
            // Mise à jour automatique : TOUJOURS tout mettre à jour
            Log.d(
                TAG,
                "🤖 PERFORMUPDATE - Mise à jour AUTOMATIQUE : tous les contenus seront mis à jour"
            )
            updateFilms = true
            updateSeries = true
            updateChannels = true
            updateEpg = true
        } else {
            // Mise à jour manuelle : respecter les préférences
            updateFilms = prefs.getBoolean("update_films", true)
            updateSeries = prefs.getBoolean("update_series", true)
            updateChannels = prefs.getBoolean("update_channels", true)
            updateEpg = prefs.getBoolean("update_epg", true)

            Log.d(
                TAG,
                "👤 PERFORMUPDATE - Mise à jour MANUELLE : films=" + updateFilms + ", series=" + updateSeries + ", channels=" + updateChannels + ", epg=" + updateEpg
            )
        }

        // Récupérer le timestamp de la dernière mise à jour
        val lastUpdateTime = prefs.getLong(
            "last_update_time",
            0
        )

        try {
            // Lancer les tâches en parallèle selon les préférences
            val allOk =
                AtomicBoolean(true)
            // This count sizes the latch: with films and EPG enabled it is 2, and the wait ends
            // when both tasks count down. With nothing enabled the latch starts at 1 and is
            // released below, so await returns at once.
            var tasksToExecute = 0

            // Compter le nombre de tâches à exécuter
            if (updateFilms) tasksToExecute++
            if (updateSeries) tasksToExecute++
            if (updateChannels) tasksToExecute++
            if (updateEpg) tasksToExecute++

            val latch = CountDownLatch(if (tasksToExecute > 0) tasksToExecute else 1)

            // Utilise backgroundExecutor (2 threads)
            val executor: Executor =
                this.backgroundExecutor

            // Modes 0, 1 and 2 select films, series and channels. Each UpdateTaskRunnable receives
            // lastUpdateTime, the shared allOk flag and the latch.
            if (updateFilms) {
                executor.execute(
                    UpdateTaskRunnable(
                        this,
                        lastUpdateTime,
                        allOk,
                        latch,
                        0
                    )
                )
            }
            if (updateSeries) {
                executor.execute(
                    UpdateTaskRunnable(
                        this,
                        lastUpdateTime,
                        allOk,
                        latch,
                        1
                    )
                )
            }
            if (updateChannels) {
                executor.execute(
                    UpdateTaskRunnable(
                        this,
                        lastUpdateTime,
                        allOk,
                        latch,
                        2
                    )
                )
            }
            if (updateEpg) {
                // The guide task uses the constructor that takes neither lastUpdateTime nor a
                // mode.
                executor.execute(
                    UpdateTaskRunnable(
                        this,
                        allOk,
                        latch
                    )
                )
            }

            // Si aucune tâche n'est à exécuter, libérer le latch
            if (tasksToExecute == 0) {
                latch.countDown()
            }

            // Attendre la fin de toutes les tâches avec un timeout de 30 minutes
            var finished: Boolean
            try {
                // await returns false on timeout. The tasks are not cancelled and may keep running
                // on backgroundExecutor after this method returns. An interrupt is treated the
                // same way as a timeout.
                finished = latch.await(30, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                // Cela arrive souvent lors de l'arrêt du service
                Log.w(
                    TAG,
                    "CountDownLatch interrompu, mais on continue (normal lors de l'arrêt du service)"
                )
                finished = false
            }

            // Vider le cache applicatif seulement en cas de succès complet
            if (allOk.get() && finished) {
                // AppCache is cleared only when allOk is still true and the latch reached zero
                // within the wait.
                AppCache.clear()
            }

            // Vider les caches
            clearCaches()

            // Analyser les résultats
            val resultSuccess: Boolean
            var message: String

            // Outcomes: no tasks is a success; allOk within the wait is a success; finished with
            // allOk false gives the warnings message and still counts as a success; a timeout or
            // interrupt is a failure.
            if (tasksToExecute == 0) {
                // AUCUNE TÂCHE (décochée) -> Succès
                message = getString(R.string.update_completed_no_tasks)
                resultSuccess = true
            } else if (allOk.get() && finished) {
                message =
                    getString(R.string.update_completed_success)
                resultSuccess = true
            } else {
                // MISE À JOUR PARTIELLE OU TIMEOUT
                message =
                    if (finished) getString(R.string.update_completed_warnings) else getString(
                        R.string.update_completed_failed
                    )
                // Terminée avec avertissements -> succès ; timeout -> échec
                resultSuccess = finished
            }

            // Only a successful or partially successful run advances last_update_time, so a
            // timed-out run keeps the previous time.
            if (resultSuccess) {
                // Mettre à jour l'heure de la dernière mise à jour - utiliser un éditeur local
                val updateEditor = prefs.edit()
                updateEditor.putLong(
                    "last_update_time",
                    System.currentTimeMillis()
                )
                commitPreferences(updateEditor)
                Log.d(
                    TAG,
                    "✅ Mise à jour réussie - last_update_time mis à jour"
                )
            } else {
                Log.d(
                    TAG,
                    "❌ Mise à jour échouée - last_update_time pas mis à jour"
                )
            }

            broadcastStatus(100, message)
            return resultSuccess
        } catch (e: Exception) {
            Log.e(
                TAG,
                "❌ Erreur critique dans performUpdate",
                e
            )
            broadcastStatus(
                0,
                getString(R.string.update_error_critical, e.message)
            )
            try {
                // completeUpdate reports the critical error as a failed completion. If it throws
                // as well, the running flag and is_updating are reset here directly.
                completeUpdate(
                    getString(R.string.update_error_critical, e.message)
                )
            } catch (ex: Exception) {
                Log.e("UpdateService", "❌ Erreur lors du nettoyage après erreur critique", ex)
                // S'assurer que l'état de mise à jour est réinitialisé même en cas d'erreur
                updating = false
                val editor = getSharedPreferences("IPTVPrefs", defaultMode).edit()
                editor.putBoolean("is_updating", false)
                commitPreferences(editor)
                broadcastStatus(
                    0,
                    getString(R.string.update_error_critical_generic)
                )
            }
            return false
        }
    }

    /**
     * Keeps the in-memory flag and is_updating in step through a synchronous commit. Clearing it
     * also blanks the persisted status and progress, along with currentStep and counter.
     */
    fun setUpdating(value: Boolean) {
        updating = value
        val prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
        prefs.putBoolean("is_updating", value)
        if (!value) {
            // reset last status when finished
            prefs.putString("last_update_status", "")
            prefs.putInt("last_update_progress", 0)
            currentStep = ""
            counter = 0
        }
        commitPreferences(prefs)
    }

    // Vérifie si la mise à jour peut continuer (non arrêtée, non interrompue, DB présente)
    fun shouldContinueUpdate(): Boolean {
        // The stop check that the import, download and parse loops poll. It is false when
        // stopRequested is set, when the current thread is interrupted (shutdownNow interrupts
        // executor threads), or when the database is null. Each false result is logged.
        val ok = !stopRequested && !Thread.currentThread().isInterrupted && database != null
        if (!ok) {
            Log.w("UpdateService", "🛑 shouldContinueUpdate() = false - stopRequested:${stopRequested}, threadInterrupted:${Thread.currentThread().isInterrupted}, dbNull:${database == null}")
        }
        return ok
    }

    // Validation côté service d'une entrée EPG
    fun isEpgEntityAllowed(entity: EPGEntity): Boolean {
        // Rejects an entry whose channel key is blank or contains dummy, whose title contains
        // dummy, or whose channelId is null or not positive. Every other entry is accepted; the
        // known tvg ids only decide whether an unmatched key is logged. The local playlistId here
        // holds the trimmed, lowercased channel key.
        val playlistId = entity.channelKey?.trim()?.takeIf { it.isNotEmpty() }?.lowercase() ?: return false
        if (isDummyName(playlistId)) return false

        if (isDummyName(entity.title)) return false

        val playlistRowId = entity.channelId ?: return false
        if (playlistRowId <= 0L) return false

        // The tvg-id set is loaded once per channelId and cached in contentIndex. If the database
        // cannot be recovered, nothing is cached and the next call tries again. A row with no
        // usable ids caches an empty set.
        var allowed = contentIndex[playlistRowId]
        if (allowed == null) {
            var dbOpen = true
            if (database == null) {
                try {
                    recoverDatabase()
                } catch (e: Exception) {
                    dbOpen = false
                }
            }
            val db = database
            if (dbOpen && db != null) {
                val list = db.channelDao().getTvgIds(playlistRowId)
                val built = buildSet {
                    list.forEach { id ->
                        val trimmed = id?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
                        if (trimmed != null && !isDummyName(trimmed)) add(trimmed)
                    }
                }
                allowed = if (built.isEmpty()) emptySet() else Collections.unmodifiableSet(built)
                contentIndex[playlistRowId] = allowed
            }
        }
        val permitted = allowed
        // A set with entries only decides whether to log; a null or empty set skips the
        // comparison. In both cases the entry is accepted, so a key abc checked against ids {xyz}
        // is logged and still kept.
        if (!permitted.isNullOrEmpty()) {
            return if (permitted.contains(playlistId)) {
                true
            } else {
                // compareAndSet lets only the first unmatched key be logged until something resets
                // cancelled2.
                if (cancelled2.compareAndSet(false, true)) {
                    Log.w("UpdateService", "[EPG] Aucun tvgId correspondant pour '$playlistId' sur playlist=$playlistRowId. Conservation des programmes mais vérifier l'association des chaînes.")
                }
                true // on continue d'insérer l'EPG même si pas de correspondance chaîne
            }
        }

        return true
    }


    /**
     * Returns true when there is no database or the id is negative, so the caller then assumes
     * content exists; otherwise it defers to AppUtils.hasLiveEpgRows. updateEPGOptimized uses the
     * result as epgReady, which decides whether a guide rebuild begins.
     */
    fun hasPlaylistContent(playlistRowId: Long): Boolean {
        val db = database
        if (db == null || playlistRowId <= -1L) return true
        return AppUtils.hasLiveEpgRows(db, playlistRowId)
    }

    /**
     * Starts a run from the current state. It refuses to start without credentials unless the
     * playlist is M3U, stops a run already in progress, opens the database, queues the
     * ServiceStopTask helpers and finally queues mode 7 on scheduler. It returns before any
     * content is fetched. If the database still fails to open after a second attempt, the run ends
     * with finishUpdate(false).
     */
    fun startUpdate() {
        // Vérifier que les credentials sont chargés avant de démarrer la mise à jour
        if (apiClient == null && !isM3uPlaylist) {
            return
        }

        // A running update only sees the stop at its next shouldContinueUpdate check. The 200 ms
        // pause is all the time it gets before the flag is cleared and a new run begins.
        if (updating) {
            // Demander l'arrêt et donner un petit délai pour que les threads se terminent
            stopRequested = true
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {}
        }
        // ✅ Réinitialiser l'état d'arrêt dès le démarrage
        stopRequested = false
        updating = true
        // Sent after stopRequested is cleared, because broadcastStatus drops everything except the
        // cancellation message while the flag is set.
        broadcastStatus(1, getString(R.string.update_preparation))

        val prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        // ✅ Lire les préférences depuis le SharedPreferences
        val keepFavorites = prefs.getBoolean("keep_favorites", true)
        val updateFilms = prefs.getBoolean("update_films", true)
        val updateSeries = prefs.getBoolean("update_series", true)
        val updateChannels = prefs.getBoolean("update_channels", true)
        val updateEpg = prefs.getBoolean("update_epg", true)

        // Initialisation synchrone de la base de données
        openDatabaseSync()

        // Tâche d'arrière-plan lancée si un des ensembles d'identifiants est vide
        if (activeIds.isEmpty() || processedIds.isEmpty() || loadedSerieIds.isEmpty()) {
            // Mode 5 is queued only while one of the id caches is empty, and mode 6 on every
            // start. Both share backgroundExecutor with performUpdate's content tasks.
            backgroundExecutor.execute(ServiceStopTask(this, 5))
        }

        backgroundExecutor.execute(ServiceStopTask(this, 6))
        try {

            // Vérifier que la DB est initialisée avant de continuer
            if (database == null) {
                openDatabaseSync()
                if (database == null) {
                    Log.e("UpdateService", "❌ Échec d'initialisation de la base de données - mise à jour annulée")
                    broadcastStatus(0, getString(R.string.update_database_init_failed))
                    finishUpdate(false)
                    return
                }
            }

            updating = true

            val prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            val keepFavorites = prefs.getBoolean("keep_favorites", true)

            // onDestroy may have shut the scheduler down, and execute on a shut-down executor
            // throws, so a fresh one is created.
            if (scheduler.isShutdown) {
                scheduler = Executors.newSingleThreadExecutor()
            }

            // setUpdating(true) commits is_updating. The editor below then commits the starting
            // status and progress 0 before the broadcast, so readers of IPTVPrefs see a consistent
            // starting state.
            setUpdating(true)
            counter = 0
            currentStep = getString(R.string.update_starting)

            // Update SharedPreferences immediately
            val prefs2 = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
            prefs2.putBoolean("is_updating", true)
            prefs2.putString("last_update_status", getString(R.string.update_starting))
            prefs2.putInt("last_update_progress", 0)
            commitPreferences(prefs2)
            broadcastStatus(0, getString(R.string.update_starting))

            // The run itself is mode 7 on the single-threaded scheduler, so it waits behind any
            // task already queued there.
            scheduler.execute(ServiceStopTask(this, 7))

        } catch (e: Exception) {
            // finishUpdate(false) reports the failure, then setUpdating(false) commits is_updating
            // false and blanks the status that finishUpdate just stored.
            broadcastStatus(0, getString(R.string.update_error_critical, e.message))
            finishUpdate(false)
            updating = false
            setUpdating(false)
        }
    }

    /**
     * Imports one chunk of the full VOD list for loadFilmsFallback in two passes: first each
     * category group is found or created, then each film is compared with its stored hash and
     * queued for insert or update. The sets, lists and one-element counter arrays belong to the
     * caller and persist across chunks. Pending films are flushed in transactions once they reach
     * batchSize, and the remainder stays in the lists for the caller. It returns false as soon as
     * shouldContinueUpdate does.
     */
    fun importFilms(
        filmsArray: ArrayList<JSONObject>,
        categoriesMap: HashMap<String, String>,
        existingFilmsByActiveId: Map<Int, String?>,
        existingGroupsMap: HashMap<String, GroupEntity>,
        processedGroups: HashSet<String>,
        activeFilmIds: HashSet<Int>,
        processedFilmIds: HashSet<Int>,
        filmsToInsert: ArrayList<FilmEntity>,
        filmsToUpdate: ArrayList<FilmEntity>,
        hashesToInsert: ArrayList<ContentHashEntity>,
        insertedCount: IntArray,
        updatedCount: IntArray,
        unchangedCount: IntArray,
        totalCount: IntArray,
        totalForPct: Int,
        batchSize: Int,
        db: AppDatabase,
        hashDao: ContentHashDao,
        service: UpdateService,
        playlistRowId: Long,
        userRowId: Long
    ): Boolean {
        // An empty chunk does no work and only reports whether the run may continue.
        if (filmsArray.isEmpty()) return shouldContinueUpdate()

        // First: ensure groups are present
        for (obj in filmsArray) {
            if (!shouldContinueUpdate()) return false
            val categoryId = obj.optString("category_id", "")
            val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
            // The group key joins playlist, category id, category name and type: playlist 7 with
            // category 12 named Action gives 7_12_Action_VOD. processedGroups.add returns false
            // for a key already seen, so each group is looked up or created once per run across
            // all chunks.
            val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_VOD"
            if (processedGroups.add(groupKey)) {
                try {
                    var group = db.groupDao().findByPlaylistCategoryNameType(playlistRowId, categoryId, originalCategoryName, "VOD")
                    if (group == null) {
                        group = GroupEntity().apply {
                            this.playlistId = playlistRowId
                            this.categoryId = categoryId
                            this.originalName = originalCategoryName
                            this.customName = originalCategoryName
                            type = "VOD"
                            addedOn = Date()
                            isVisible = true
                            userId = userRowId
                        }
                        val gId = db.groupDao().insertGroup(group)
                        if (gId > 0) group.id = gId
                    }
                    // Only a group with a positive id enters existingGroupsMap; films of a
                    // category whose group could not be stored are skipped in the second pass.
                    if (group.id > 0) existingGroupsMap[groupKey] = group
                } catch (e: Exception) {
                    Log.e("UpdateService", "[Films] Exception lors de la gestion du groupe: $groupKey", e)
                }
            }
        }

        // Second: process each film
        for (obj in filmsArray) {
            if (!shouldContinueUpdate()) return false
            try {
                val filmId = obj.optInt("stream_id", -1)
                // Items without stream_id are skipped before counting, so they affect neither the
                // totals nor the active-id set that later drives deletion.
                if (filmId == -1) continue

                activeFilmIds.add(filmId)
                totalCount[0]++ // total processed

                // Métadonnées / hash
                val tmdbId = AppUtils.extractTmdbId(obj)
                val newHash = AppUtils.buildMovieHash(tmdbId, obj)
                val existingHash = existingFilmsByActiveId[filmId]
                // hasTmdbBefore forces a rewrite of a film stored without a tmdb id once the feed
                // supplies one, even when the hash is unchanged. The id is then removed from
                // processedFilmIds, so the rewrite is forced only once.
                val hasContentChanged = AppUtils.hasContentChanged(existingHash, newHash)
                val hasTmdbBefore = (processedFilmIds.contains(filmId) && tmdbId.isNotEmpty())

                // === conditions de mise à jour ===
                if (hasContentChanged || hasTmdbBefore) {
                    val categoryId = obj.optString("category_id", "")
                    val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
                    val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_VOD"

                    val group = existingGroupsMap[groupKey]
                    val dbGroupId = group?.id

                    if (dbGroupId != null) {
                        val film = parseFilm(obj, userRowId, playlistRowId, dbGroupId)
                        // A missing stored hash means the film is new; otherwise the film replaces
                        // the stored row. Either way it gets a fresh hash entity carrying the new
                        // hash.
                        if (existingHash == null) {
                            filmsToInsert.add(film)
                            insertedCount[0]++ // inserted
                        } else {
                            filmsToUpdate.add(film)
                            updatedCount[0]++ // updated
                        }

                        // hash entity
                        val hashEntity = ContentHashEntity().apply {
                            contentType = "film"
                            contentId = filmId.toLong()
                            userId = userRowId
                            playlistId = playlistRowId
                            this.hash = newHash
                            lastChecked = System.currentTimeMillis()
                        }
                        hashesToInsert.add(hashEntity)
                    }

                    if (hasTmdbBefore) {
                        processedFilmIds.remove(filmId)
                    }
                } else {
                    unchangedCount[0]++ // unchanged
                }

                // Intermediate flush
                val pendingTotal = filmsToInsert.size + filmsToUpdate.size
                // Flushes when inserts plus updates reach batchSize; hash entries do not count
                // toward the threshold. The three lists are cleared whether or not the transaction
                // succeeded, so a failed batch is only logged and is not saved again.
                if (pendingTotal >= batchSize) {
                    try {
                        db.runInTransaction(
                            BatchSaveTask(filmsToInsert, db, filmsToUpdate, hashesToInsert, hashDao, 1)
                        )
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[Films] Erreur lors de la sauvegarde du lot", e)
                    }
                    filmsToInsert.clear(); filmsToUpdate.clear(); hashesToInsert.clear()
                    Log.d("UpdateService", "[Films] Lot intermédiaire sauvegardé (total=${totalCount[0]}) - ajouts=${insertedCount[0]}, mises à jour=${updatedCount[0]}, inchangés=${unchangedCount[0]}")
                }

                // Progress broadcast occasionally
                if (totalCount[0] % 500 == 0) {
                    // Every 500th counted film reports progress in the 15-65 range: 500 of 2000
                    // gives min(50, 500 * 50 / 2000) + 15 = 27. Without a known total, the
                    // denominator is the running count itself, which gives 65.
                    val denom = maxOf(1, if (totalForPct > 0) totalForPct else totalCount[0])
                    val pct = minOf(50, totalCount[0] * 50 / denom) + 15
                    reportContentProgress("films", pct, totalCount[0], service.getString(R.string.update_processing_films, totalCount[0]), if (totalForPct > 0) totalForPct else -1)
                }
            } catch (e: Exception) {
                Log.e("UpdateService", "[Films] Erreur lors du traitement d'un film", e)
            }
        }

        return shouldContinueUpdate()
    }


    /**
     * Series counterpart of importFilms, used by loadSeriesFallback, with the same two passes,
     * shared caller state and batch flushing. The differences are that groups are typed SERIE, a
     * group is created only when both row ids are positive, and progress falls in the 35-65 range.
     */
    fun importSeries(
        seriesArray: ArrayList<JSONObject>,
        categoriesMap: HashMap<String, String>,
        existingSeriesByActiveId: Map<Int, String?>,
        existingGroupsMap: HashMap<String, GroupEntity>,
        processedGroups: HashSet<String>,
        activeSerieIds: HashSet<Int>,
        processedSerieIds: HashSet<Int>,
        seriesToInsert: ArrayList<SerieEntity>,
        seriesToUpdate: ArrayList<SerieEntity>,
        hashesToInsert: ArrayList<ContentHashEntity>,
        insertedCount: IntArray,
        updatedCount: IntArray,
        unchangedCount: IntArray,
        totalCount: IntArray,
        totalForPct: Int,
        batchSize: Int,
        db: AppDatabase,
        hashDao: ContentHashDao,
        service: UpdateService,
        playlistRowId: Long,
        userRowId: Long
    ): Boolean {
        if (seriesArray.isEmpty()) return shouldContinueUpdate()

        // === PHASE 1: traiter les groupes/catégories nécessaires ===
        for (obj in seriesArray) {
            if (!shouldContinueUpdate()) return false
            val categoryId = obj.optString("category_id", "")
            val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
            val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_SERIE"

            if (processedGroups.add(groupKey)) {
                try {
                    // Validate playlistId and userId before creating GroupEntity
                    if (playlistRowId > 0L && userRowId > 0L) {
                        var group = db.groupDao().findByPlaylistCategoryNameType(playlistRowId, categoryId, originalCategoryName, "SERIE")
                        if (group == null) {
                            group = GroupEntity().apply {
                                this.playlistId = playlistRowId
                                this.categoryId = categoryId
                                this.originalName = originalCategoryName
                                this.customName = originalCategoryName
                                type = "SERIE"
                                addedOn = Date()
                                isVisible = true
                                userId = userRowId
                            }
                            val groupId = db.groupDao().insertGroup(group)
                            if (groupId > 0) group.id = groupId
                        }
                        if (group.id > 0) existingGroupsMap[groupKey] = group
                    } else {
                        Log.e("UpdateService", "[Séries] IDs invalides: playlistId=$playlistRowId, userId=$userRowId")
                    }
                } catch (e: Exception) {
                    Log.e("UpdateService", "[Séries] Exception lors de la gestion du groupe: $groupKey", e)
                }
            }
        }

        // === PHASE 2: traiter chaque série et appliquer les conditions ===
        for (obj in seriesArray) {
            if (!shouldContinueUpdate()) return false
            try {
                val seriesId = obj.optInt("series_id", -1)
                if (seriesId == -1) continue

                activeSerieIds.add(seriesId)
                totalCount[0]++ // total processed

                // métadonnées / hash
                val tmdbId = AppUtils.extractTmdbId(obj)
                val newHash = AppUtils.buildSerieHash(tmdbId, obj)
                val existingHash = existingSeriesByActiveId[seriesId]
                val hasContentChanged = AppUtils.hasContentChanged(existingHash, newHash)
                // Forces one rewrite of a series stored without a tmdb id once the feed supplies
                // one, as importFilms does for films.
                val hasTmdbBefore = (processedSerieIds.contains(seriesId) && tmdbId.isNotEmpty())

                // === contenu inchangé ===
                if (!hasContentChanged && !hasTmdbBefore) {
                    unchangedCount[0]++ // unchanged
                } else {
                    val categoryId = obj.optString("category_id", "")
                    val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
                    val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_SERIE"
                    val dbGroupId = existingGroupsMap[groupKey]?.id

                    if (dbGroupId != null) {
                        val serie = parseSeries(obj, userRowId, playlistRowId, dbGroupId)

                        if (existingHash == null) {
                            seriesToInsert.add(serie)
                            insertedCount[0]++ // inserted
                        } else {
                            seriesToUpdate.add(serie)
                            updatedCount[0]++ // updated
                        }

                        val hashEntity = ContentHashEntity().apply {
                            contentType = "serie"
                            contentId = seriesId.toLong()
                            userId = userRowId
                            playlistId = playlistRowId
                            this.hash = newHash
                            lastChecked = System.currentTimeMillis()
                        }
                        hashesToInsert.add(hashEntity)
                    }

                    if (hasTmdbBefore) {
                        processedSerieIds.remove(seriesId)
                    }
                }

                // Flush intermédiaire si nécessaire
                val currentPendingTotal = seriesToInsert.size + seriesToUpdate.size
                // Same flush rule as importFilms, with BatchSaveTask mode 2 for series; the lists
                // are cleared even after a failed save.
                if (currentPendingTotal >= batchSize) {
                    try {
                        db.runInTransaction(BatchSaveTask(seriesToInsert, db, seriesToUpdate, hashesToInsert, hashDao, 2))
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[Séries] Erreur lors de la sauvegarde du lot", e)
                    }
                    seriesToInsert.clear(); seriesToUpdate.clear(); hashesToInsert.clear()
                    Log.d("UpdateService", "[Séries] Lot intermédiaire sauvegardé (total=${totalCount[0]}) - ajouts=${insertedCount[0]}, mises à jour=${updatedCount[0]}, inchangées=${unchangedCount[0]}")
                }

                // Progress broadcast occasionally
                if (totalCount[0] % 500 == 0) {
                    val denom = maxOf(1, if (totalForPct > 0) totalForPct else totalCount[0])
                    // Example: 500 of 1000 gives min(30, 500 * 30 / 1000) + 35 = 50.
                    val pct = minOf(30, totalCount[0] * 30 / denom) + 35
                    reportContentProgress("series", pct, totalCount[0], service.getString(R.string.update_processing_series, totalCount[0]), if (totalForPct > 0) totalForPct else -1)

                }
            } catch (e: Exception) {
                Log.e("UpdateService", "[Séries] Erreur lors du traitement d'une série", e)
            }
        }

        return shouldContinueUpdate()
    }

    // Méthode pour annuler WorkManager si nécessaire
    fun cancelAutoUpdateWork() {
        // Removes the follow-up and chunked works by name and the auto_update and
        // auto_update_daily_scheduled tags; the per-playlist works carry the auto_update tag, so
        // they are removed too. No automatic run is scheduled until
        // scheduleAutoUpdateWithWorkManager runs again. finishUpdate and finishWithError later
        // remove the suppress_followup flag set below.
        try {
            val wm = WorkManager.getInstance(applicationContext)
            wm.cancelUniqueWork("auto_update_followup")
            wm.cancelAllWorkByTag("auto_update_followup")
            wm.cancelUniqueWork("auto_update_work")
            wm.cancelUniqueWork("auto_update_chunked_by_type")
            wm.cancelAllWorkByTag("auto_update")
            wm.cancelAllWorkByTag("auto_update_daily_scheduled")
            val appContext = applicationContext
            if (appContext != null) {
                appContext
                    .getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("suppress_followup", true)
                    .apply()
            }
        } catch (e: Exception) {
            Log.e("UpdateService", "requestAutoUpdateCancellation: échec de l'annulation WorkManager", e)
        }
    }
    /**
     * Annule la mise à jour en cours
     */
    fun cancelUpdate() {
        // Only an active run can be cancelled. The stop flag is raised first so each loop exits at
        // its next check.
        if (!updating) {
            return  // Aucune mise à jour en cours
        }
        try {
            // Signaler l'arrêt prioritaire
            stopRequested = true

            // Marquer clairement la mise à jour comme annulée
            updating = false

            // Diffuser l'annulation
            val cancelMsg: String = getString(R.string.update_cancelled)
            // The cancellation message gets through broadcastStatus even with stopRequested set.
            // The identical call further down is dropped as an exact duplicate.
            broadcastStatus(0, cancelMsg)

            try {
                // Gives the loops 200 ms to notice the flag; an interrupt during the pause is
                // restored on the thread rather than swallowed.
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }

            // Nettoyer les préférences avant de notifier
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("is_updating", false)
            editor.putString("last_update_status", cancelMsg)
            editor.putInt("last_update_progress", 0)
            commitPreferences(editor)

            val finalPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val finalEditor = finalPrefs.edit()
            // db_in_use_by_service is set to true here; onDestroy sets it back to false when it
            // releases the database.
            finalEditor.putBoolean("db_in_use_by_service", true)
            commitPreferences(finalEditor)

            // Notifier tous les callbacks/listeners
            broadcastStatus(0, cancelMsg)

            // finishWithError overwrites last_update_status with the cancelled-by-user message,
            // records last_update_time and calls onComplete on each listener. The loop below then
            // calls onComplete a second time, followed by onProgress(0).
            finishWithError(getString(R.string.update_cancelled_by_user))

            // Notifier explicitement les listeners (UI)
            val safeListeners: MutableList<ProgressListener?> = ArrayList(listeners)
            for (pl in safeListeners) {
                if (pl != null) {
                    try {
                        pl.onComplete(getString(R.string.update_cancelled_by_user), false)
                        pl.onProgress(0, cancelMsg)
                    } catch (e: Exception) {
                        Log.w(TAG, "Erreur lors de la notification du callback", e)
                    }
                }
            }
        } catch (e: Exception) {
            // S'assurer que l'interface est informée même en cas d'erreur
            updating = false
            // If cleanup fails, the flags still end in the stopped state and the UI still receives
            // the cancellation status.
            stopRequested = true
            broadcastStatus(0, getString(R.string.update_cancelled))
        }
    }

    /**
     * Met à jour la liste des chaînes (LIVE)
     */
    fun updateChannels(): Boolean {
        // Refreshes the session playlist's live channels. It fetches the categories, then the
        // stored hashes, then feeds the streamed channel list to ChannelBatchProcessor; it then
        // saves the last batch and deletes channels the feed no longer lists. It returns false on
        // any fetch, stream or save error, and when the feed is empty while channels are stored.
        // An empty feed with an empty library returns true.
        val added = intArrayOf(0)
        val updated = intArrayOf(0)
        val unchanged = intArrayOf(0)
        val removed = intArrayOf(0)
        // Compteur de chaînes traitées, même si elles ne sont pas ajoutées/MAJ/inchangées
        val processed = intArrayOf(0)

        try {
            // Estimation du pourcentage de progression
            broadcastStatus(50, getString(R.string.update_channels_analysis))

            // Récupération des catégories
            val categoriesJson = apiClient!!.fetchLiveCategories().get()
            // get() blocks on the fetch, and a null result aborts before anything is written.
            if (categoriesJson == null) {
                broadcastStatus(50, getString(R.string.update_error_live_categories))
                return false
            }

            // Création d'une map pour les catégories
            val categories = HashMap<String, String>()
            for (i in 0..<categoriesJson.length()) {
                val category = categoriesJson.getJSONObject(i)
                // A repeated category_id keeps the last name, and a missing name falls back to the
                // literal Outros.
                categories[category.optString("category_id", "")] = category.optString("category_name", "Outros")
            }

            val contentHashDao: ContentHashDao = database!!.contentHashDao()

            // Vérifier la taille des hashes AVANT de charger
            val hashCount = contentHashDao.countHashes(userId, playlistId, "channel")
            Log.d(TAG, "[Chaînes] Hash count total: $hashCount")

            // Choisir la stratégie selon la taille
            val existingHashes: Map<Int, String>
            // Above 20000 stored hashes a ContentHashCache map is used instead of a full load, as
            // the log line notes; both are used through Map<Int, String>.
            if (hashCount > 20000) {
                Log.d(TAG, "[Chaînes] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)")
                existingHashes = ContentHashCache(contentHashDao, "channel", userId, playlistId)
            } else {
                Log.d(TAG, "[Chaînes] Chargement normal des " + hashCount + " hashes")
                existingHashes = contentHashDao.loadHashes(userId, playlistId, "channel")
            }

            // Chargement des chaînes par lots
            // Clés de groupes déjà vues
            val processedGroupKeys = HashSet<String>()
            // Map pour stocker les entités de groupes créées
            val groupMap = HashMap<String, GroupEntity>()
            // Suivi des identifiants vus pour supprimer ensuite les chaînes obsolètes
            val seenStreamIds = HashSet<Int>()

            val addedChannels = ArrayList<ChaineTVEntity>()
            val updatedChannels = ArrayList<ChaineTVEntity>()
            val unchangedChannels = ArrayList<ContentHashEntity>()

            // Taille de lot adaptative
            val adaptiveBatchSize: Int = ApiCredentials.getAdaptiveBatchSize()

            Log.d(TAG, "[Chaînes] Utilisation batch adaptatif: " + adaptiveBatchSize)
            Log.d(TAG, "[Chaînes] STREAMING des chaînes avec préservation des groupes personnalisés...")

            // Traitement streaming avec le batch adaptatif
            try {
                // ChannelBatchProcessor receives the working lists, the counters and
                // adaptiveBatchSize and fills them as channels arrive. Any stream exception aborts
                // before the final save, the deletion step and the hash cleanup.
                this.apiClient!!.streamLiveStreams(
                    ChannelBatchProcessor(
                        this,
                        categories,
                        processedGroupKeys,
                        groupMap,
                        seenStreamIds,
                        processed,
                        existingHashes,
                        addedChannels,
                        added,
                        updatedChannels,
                        updated,
                        unchangedChannels,
                        unchanged,
                        adaptiveBatchSize,
                        contentHashDao,
                        this
                    )
                )
            } catch (streamEx: Exception) {
                Log.e(TAG, "[Chaînes] Erreur lors du streaming Live", streamEx)
                broadcastStatus(50, getString(R.string.update_error_channels))
                return false
            }

            // Sauvegarder le dernier lot
            if (addedChannels.isNotEmpty() || updatedChannels.isNotEmpty()) {
                try {
                    val db = database!!
                    // Saves what is still pending after the stream. The hash entities come from
                    // unchangedChannels, the list that ChannelBatchProcessor fills.
                    db.runInTransaction(BatchSaveTask(addedChannels, db, updatedChannels, unchangedChannels, contentHashDao, 0))
                } catch (dbEx: Exception) {
                    Log.e(TAG, "[Chaînes] Erreur lors de la sauvegarde du lot", dbEx)
                    broadcastStatus(50, getString(R.string.update_error_channels))
                    return false
                }
            }

            // Nettoyage des chaînes obsolètes
            Log.d(TAG, "[Chaînes] Nettoyage des chaînes obsolètes...")
            val obsoleteChannels: List<Int> = database!!.channelDao().getStreamIds(userId, playlistId)

            // Deletion is skipped when nothing was seen, because an empty feed would otherwise
            // remove every stored channel. An empty feed with an empty library counts as success;
            // with stored channels it counts as failure.
            if (seenStreamIds.isEmpty()) {
                if (obsoleteChannels.isEmpty()) {
                    Log.w(TAG, "[Chaînes] Aucune chaîne récupérée et bibliothèque vide - rien à supprimer")
                    return true
                }
                // Aucune chaîne reçue : ne pas vider la bibliothèque existante
                Log.w(TAG, "[Chaînes] Aucune chaîne récupérée ; suppression annulée pour protéger " + obsoleteChannels.size + " chaînes existantes")
                val errorMsg = getString(R.string.update_error_channels)
                broadcastStatus(50, errorMsg)
                return false
            }
            // Stored ids minus seen ids: with stored {1, 2, 3} and seen {2, 3, 4}, only channel 1
            // is deleted.
            val obsoleteIds = HashSet<Int>(obsoleteChannels)
            obsoleteIds.removeAll(seenStreamIds)
            if (!obsoleteIds.isEmpty()) {
                removed[0] = obsoleteIds.size
                database!!.channelDao().deleteByStreamIds(
                    userId, playlistId, ArrayList<Int>(obsoleteIds)
                )
                // Hash cleanup gets the deleted ids, so the hashes of the kept channels stay.
                deleteObsoleteHashes(
                    contentHashDao,
                    "channel",
                    userId,
                    playlistId, ArrayList<Int>(obsoleteIds)
                )
                Log.d(TAG, "[Chaînes] " + removed[0] + " chaînes obsolètes supprimées")
            }

            Log.d(TAG, "[Chaînes] STREAMING TERMINÉ - Total traités: " + processed[0] + " | Ajouts: " + added[0] + " | Mises à jour: " + updated[0] + " | Inchangées: " + unchanged[0] + " | Supprimées: " + removed[0])
            Log.i(TAG, String
                .format(
                    Locale.getDefault(),
                    "[Chaînes] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées", added[0], updated[0], unchanged[0], removed[0]
                ))

            if (existingHashes is ContentHashCache) {
                val stats = (existingHashes).stats()
                Log.d(TAG, stats)
            }

            // The total for the 90% report is the larger of the processed count and the number of
            // distinct ids seen; a total of 0 is sent as -1, meaning unknown.
            val max = Math.max(processed[0], seenStreamIds.size)
            val savingMsg = getString(R.string.update_saving_changes)
            reportContentProgress("channels", 90, processed[0], savingMsg, if (max <= 0) -1 else max)
            broadcastStatus(100, getString(R.string.update_channels_completed))
            // Retirer l'entrée de cette playlist
            val currentPlaylistId = playlistId
            if (currentPlaylistId > 0L) {
                // Dropping the cached tvg ids makes the next guide run read the refreshed channel
                // rows.
                contentIndex.remove(currentPlaylistId)
            }

            return true
        } catch (streamEx: Exception) {
            Log.e(TAG, "[Chaînes] Erreur majeure lors de la mise à jour streaming optimisée", streamEx)
            broadcastStatus(50, getString(R.string.update_error_channels_failed, streamEx.message))
            return false
        }
    }

    /**
     * Rebuilds the session playlist's guide. It takes the update run lock, downloads the XMLTV
     * file to a temporary file, parses it with a pull parser while insertExecutor writes batches,
     * then finalizes or cancels the rebuild. Only programmes whose channel resolves and whose
     * times overlap the window from seven days ago to seven days ahead are kept. A stop request or
     * a failed batch returns false and keeps the previous guide. The finally block deletes the
     * temp file, ends the in-progress broadcast and releases any lock this call acquired.
     */
    fun updateEPGOptimized(): Boolean {
        val stats = EpgStats()
        EpgStats.setCurrent(stats)
        val sharedPrefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val isAutoRun = sharedPrefs.getBoolean("is_auto_update_in_progress", false)
        val entryMode = if (isAutoRun) UpdateOwner.AUTO else UpdateOwner.MANUAL
        var acquiredMode: UpdateOwner? = null
        // Lock outcomes: if the same mode already holds it, the run goes ahead without taking it;
        // if it is free, the run takes it. A manual run meeting an auto run cancels the auto work
        // and polls every 100 ms for up to 15 s. Any other holder aborts the run with the
        // already-running status.
        val currentHolder = UpdateLock.holder.get()
        if (currentHolder == entryMode) {
            Log.d("UpdateService", "updateEPGOptimized: run lock already held by $entryMode")
        } else when (currentHolder) {
            UpdateOwner.NONE -> {
                if (!UpdateLock.tryAcquire(entryMode)) {
                    Log.w("UpdateService", "updateEPGOptimized: unable to acquire run lock despite NONE owner.")
                    broadcastStatus(80, getString(R.string.update_already_running))
                    return false
                }
                acquiredMode = entryMode
                Log.d("UpdateService", "updateEPGOptimized: acquired $entryMode run lock for legacy pipeline.")
            }
            else -> {
                when {
                    entryMode == UpdateOwner.MANUAL && currentHolder == UpdateOwner.AUTO -> {
                        Log.w("UpdateService", "updateEPGOptimized: auto worker active, requesting cancellation before manual EPG.")
                        cancelAutoUpdateWork()
                        val deadline = SystemClock.elapsedRealtime() + 15_000
                        var acquired = false
                        while (SystemClock.elapsedRealtime() < deadline) {
                            if (UpdateLock.tryAcquire(UpdateOwner.MANUAL)) {
                                acquired = true
                                break
                            }
                            SystemClock.sleep(100)
                        }
                        if (!acquired) {
                            Log.e("UpdateService", "updateEPGOptimized: timeout waiting for auto run to release the lock.")
                            broadcastStatus(80, getString(R.string.update_already_running))
                            return false
                        } else {
                            Log.d("UpdateService", "updateEPGOptimized: manual lock acquired after forcing auto stop.")
                            acquiredMode = entryMode
                        }
                    }
                    else -> {
                        Log.w("UpdateService", "updateEPGOptimized: another update owns the run lock ($currentHolder), aborting.")
                        broadcastStatus(80, getString(R.string.update_already_running))
                        return false
                    }
                }
            }
        }
        // finally releases only a lock this call acquired; a lock that the same mode already held
        // stays with its holder.
        val lockHeld = acquiredMode != null
        val modeForRelease: UpdateOwner = acquiredMode ?: entryMode

        var epgCleared = false
        var epgBroadcastSent = false
        var finalized = false
        var validId = -1L
        var tempFile: File? = null
        return try {
            // epgReady is true when there is no database or playlist id, or when
            // hasPlaylistContent finds rows. A rebuild begins only when a database and id also
            // exist; epgCleared then makes finally cancel the rebuild unless it was finalized.
            epgReady = if (database != null && playlistId > -1) hasPlaylistContent(playlistId) else true
            if (epgReady && database != null && playlistId > -1) {
                AppUtils.beginEpgRebuild(database)
                epgCleared = true
            }
            broadcastStatus(80, getString(R.string.update_epg_preparation))
            Log.d("UpdateService", "⏳ Début de la mise à jour ULTRA-OPTIMISÉE du guide TV")
            var batchSize = AppUtils.getEpgBatchSize(this)
            val lowMemory: AtomicBoolean = ThreadUtils.lowMemoryMode
            // Smaller batches while memory is low, but never below 1800
            if (lowMemory.get() && batchSize > 0) {
                // Example: a batch size of 4000 drops to 3000 in low-memory mode, while 2000 would
                // drop to 1500 and is raised to 1800. A configured size below 1800 is raised to
                // 1800 as well.
                batchSize = (batchSize * 0.75f).toInt()
                if (batchSize < 1800) {
                    batchSize = 1800
                }
            }
            lowMemory.get()
            // Define cutoff dates (7 days history, 7 days future)
            val now = System.currentTimeMillis()
            // The window is fixed when parsing starts: programmes ending before sevenDaysAgo or
            // starting after sevenDaysAhead are skipped.
            val sevenDaysAgo = now - TimeUnit.DAYS.toMillis(7)
            val sevenDaysAhead = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)
            // STAGE 0: cleanup old EPG
            broadcastStatus(80, getString(R.string.update_epg_cleanup))
            // cleanOldEpg queues its work on the database executor and returns at once, using the
            // session's active playlist id rather than playlistId.
            cleanOldEpg()
            // Use provided playlistId or fallback to current session's ID
            validId = try {
                // Falls back to the session's active playlist when playlistId is not positive. Any
                // failure yields -1, and then no in-progress broadcast is sent.
                if (playlistId > 0) playlistId else SessionManager2.getInstance(this).getActivePlaylistId()
            } catch (e: Exception) {
                -1L
            }
            if (validId > -1) {
                broadcastEpgUpdate(validId, true)
                epgBroadcastSent = true
            }

            // STAGE 1: download XMLTV
            broadcastStatus(81, getString(R.string.update_epg_downloading))
            Log.d("UpdateService", "📥 Début du téléchargement EPG (API ou URL custom)...")

            // Check for custom EPG URL in playlist
            val playlistDao: PlaylistDao = database!!.playlistDao()
            val playlist: PlaylistEntity? = playlistDao.getPlaylistById(playlistId)
            // A custom guide URL on the playlist row is used when present; otherwise the API
            // client is required. Without either, the method returns false before downloading, and
            // finally still cancels the rebuild begun above.
            val customEpgUrl = playlist?.epgUrl?.trim()?.takeIf { it.isNotEmpty() }

            if (customEpgUrl != null) {
                Log.d("UpdateService", "📥 EPG custom détectée: $customEpgUrl")
            } else if (apiClient == null) {
                Log.e("UpdateService", "❌ Aucune source EPG disponible (pas d'URL custom et API null)")
                return false
            } else {
                Log.d("UpdateService", "📥 Pas d'EPG custom - utilisation API optimisée")
            }

            val epgFile = try {
                // The XMLTV file is written to the cache directory first so that parsing reads a
                // local file; finally deletes it.
                File.createTempFile("epg_", ".xml", this.cacheDir)
            } catch (e: IOException) {
                Log.e("UpdateService", "❌ Impossible de créer le fichier temporaire EPG", e)
                return false
            }
            tempFile = epgFile
            val downloadStartTs = SystemClock.elapsedRealtime()
            // downloadEpg throws on failure or cancellation, which ends the run through the catch
            // below.
            downloadEpg(epgFile, this, customEpgUrl != null, customEpgUrl)
            val downloadDuration = SystemClock.elapsedRealtime() - downloadStartTs
            // STAGE 2: parsing & insertion
            broadcastStatus(85, getString(R.string.update_epg_processing))
            val totalTimeStart = SystemClock.elapsedRealtime()

            FileInputStream(epgFile).use { tempInput ->
            BufferedInputStream(tempInput, 32768).use { bufferedInput ->
                // Skip UTF-8 BOM (Byte Order Mark: 0xEF, 0xBB, 0xBF) if present
                bufferedInput.mark(3)
                val bom = ByteArray(3)
                val read = bufferedInput.read(bom, 0, 3)
                // Three bytes are read after mark(3), and unless they form the UTF-8 BOM, reset
                // returns to the start. A file shorter than three bytes is also reset.
                if (read != 3 || bom[0] != 0xEF.toByte() || bom[1] != 0xBB.toByte() || bom[2] != 0xBF.toByte()) {
                    bufferedInput.reset() // Pas de BOM, reset
                }

                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                val xmlPullParser = factory.newPullParser()
                try {
                    // Relaxed parsing is requested only where the parser supports the feature; an
                    // unsupported feature is ignored.
                    xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
                } catch (ignored: XmlPullParserException) {}

                // Use Reader for robust character decoding
                val reader = java.io.InputStreamReader(bufferedInput, "UTF-8")
                // The reader decodes as UTF-8, whatever encoding the file declares.
                xmlPullParser.setInput(reader)
                val epgEntries = ArrayList<EPGEntity>(batchSize)
                var currentEpgEntity: EPGEntity? = null
                // Maps each programme's channel attribute to a normalized key; resolve returns
                // null when no key is found.
                val dataHolder = DataHolder.fromGroupNames(this.database, this.playlistId)

                var eventType = xmlPullParser.eventType
                val insertedRows = intArrayOf(0)
                val invalidCharCount = AtomicInteger(0)

                var lastMemoryCheckAt = System.currentTimeMillis()
                var lastProgressBroadcastTime = System.currentTimeMillis()
                // pendingBatches counts batches handed to insertExecutor that have not finished.
                // insertFailed records any batch exception so the run refuses to finalize.
                val pendingBatches = AtomicInteger(0)
                val insertFailed = AtomicBoolean(false)
                var lastChannelProgressTime = System.currentTimeMillis()
                val progressUpdateInterval = 1000L // 1 seconde en millisecondes

                var seenProgramme = false
                var insideTv = false
                var channelCount = 0
                var pendingCount = 0
                var processedCount = 0
                var skippedInvalidChannel = 0
                var skippedTooOld = 0
                var skippedTooFuture = 0
                // The loop ends at the end of the document or at the first failed
                // shouldContinueUpdate. Branches that consume a whole subtree jump back with
                // continue@parse instead of calling next() at the bottom.
                parse@ while (eventType != XmlPullParser.END_DOCUMENT && shouldContinueUpdate()) {
                    try {
                        val tagName = xmlPullParser.name
                        when (eventType) {
                            XmlPullParser.START_TAG -> {
                                if (tagName == "tv") {
                                    insideTv = true
                                } else if (tagName == "channel" && !seenProgramme) {
                                    channelCount++
                                    val timestamp = System.currentTimeMillis()
                                    // Channel elements are counted only before the first
                                    // programme, with progress reported at the 1st, at every
                                    // 250th, or after 1.5 s without a report.
                                    if (channelCount == 1 || channelCount % 250 == 0 || timestamp - lastChannelProgressTime > 1500L) {
                                        lastChannelProgressTime = timestamp
                                        reportContentProgress("epg", 84, channelCount,
                                            getString(R.string.update_epg_channel_scan_progress, channelCount), -1)
                                    }
                                } else if (insideTv && tagName == "programme") {
                                    seenProgramme = true
                                    val channelIdStr = xmlPullParser.getAttributeValue(null, "channel")
                                    val normalizedChannelId = dataHolder.resolve(channelIdStr)
                                    // For an unresolved channel, the whole programme subtree is
                                    // skipped by depth counting: for programme, title, text, end
                                    // title, end programme the depth goes 1, 2, 1, 0.
                                    // continue@parse then re-enters the loop on the closing
                                    // programme tag, which the END_TAG branch handles before
                                    // parsing moves on.
                                    if (normalizedChannelId == null) {
                                        skippedInvalidChannel++
                                        // Skip the whole <programme> subtree
                                        var depth = 1
                                        while (depth > 0) {
                                            eventType = xmlPullParser.next()
                                            if (eventType == XmlPullParser.START_TAG) {
                                                depth++
                                            } else if (eventType == XmlPullParser.END_TAG) {
                                                depth--
                                            }
                                        }
                                        continue@parse
                                    }

                                    val startStr = xmlPullParser.getAttributeValue(null, "start")
                                    val stopStr = xmlPullParser.getAttributeValue(null, "stop")
                                    val progStart = parseXmltvTimestamp(startStr)
                                    val progStop = parseXmltvTimestamp(stopStr)

                                    // A programme whose stop failed to parse has stop 0, which is
                                    // before sevenDaysAgo, so it counts as too old.
                                    if (progStop < sevenDaysAgo || progStart > sevenDaysAhead) {
                                        if (progStop < sevenDaysAgo) skippedTooOld++ else skippedTooFuture++
                                        var depth = 1
                                        while (depth > 0) {
                                            eventType = xmlPullParser.next()
                                            if (eventType == XmlPullParser.START_TAG) {
                                                depth++
                                            } else if (eventType == XmlPullParser.END_TAG) {
                                                depth--
                                            }
                                        }
                                        continue@parse
                                    }

                                    // The entity stays open in currentEpgEntity until its closing
                                    // tag. channelId receives the playlist id, which
                                    // isEpgEntityAllowed uses as its contentIndex key.
                                    // progressPercent receives the length in minutes: 20:00 to
                                    // 21:30 gives 90.
                                    val programme = EPGEntity()
                                    currentEpgEntity = programme
                                    programme.apply {
                                        setChannelKey(normalizedChannelId)
                                        this.startTime = XmltvDateUtils.normalize(startStr)
                                        this.stopTime = XmltvDateUtils.normalize(stopStr)
                                        this.channelId = this@UpdateService.playlistId
                                        this.hasArchive = false
                                        this.progressPercent = ((progStop - progStart) / 60000).toInt()
                                    }
                                } else {
                                    val entity = currentEpgEntity
                                    // title and desc are read only inside an open programme.
                                    // readTextOrEmpty leaves the parser on the element's end tag,
                                    // and the next() at the bottom moves past it.
                                    if (entity != null) {
                                        if (tagName == "title") {
                                            entity.setTitle(readTextOrEmpty(xmlPullParser, "title", invalidCharCount))
                                        } else if (tagName == "desc") {
                                            entity.description = readTextOrEmpty(xmlPullParser, "desc", invalidCharCount) ?: ""
                                        }
                                    }
                                }
                            }
                            XmlPullParser.END_TAG -> {
                                val entity = currentEpgEntity
                                if (tagName == "programme" && entity != null) {
                                    // Verify complete data before inserting
                                    if (entity.isComplete()) {
                                        // Only complete, allowed entries are queued, so
                                        // processedCount counts accepted programmes rather than
                                        // every programme.
                                        if (isEpgEntityAllowed(entity)) {
                                            epgEntries.add(entity)
                                            pendingCount++
                                            processedCount++
                                        }
                                    }
                                    // Cleared at each closing programme tag that had an open
                                    // entity, so text elements outside a programme are not
                                    // attached to the previous entry.
                                    currentEpgEntity = null
                                    val timestamp = System.currentTimeMillis()

                                    // Memory is logged at each multiple of 5000 accepted
                                    // programmes or after 30 s. Above 80% of the maximum heap, the
                                    // loop only pauses for 50 ms.
                                    if ((processedCount > 0 && processedCount % 5000 == 0) || timestamp - lastMemoryCheckAt > 30000L) {
                                        lastMemoryCheckAt = timestamp
                                        val runtime = Runtime.getRuntime()
                                        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
                                        val maxMemory = runtime.maxMemory().toDouble()
                                        Log.d("UpdateService", String.format("Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                            usedMemory / 1048576.0, maxMemory / 1048576.0, 100.0 * usedMemory / maxMemory))
                                        if (usedMemory > maxMemory * 0.8) {
                                            Log.d("UpdateService", "🧹 Nettoyage mémoire préventif EPG...")
                                            try {
                                                Thread.sleep(50L)
                                            } catch (e: InterruptedException) {
                                                Thread.currentThread().interrupt()
                                            }
                                        }
                                    }

                                    if (timestamp - lastProgressBroadcastTime > progressUpdateInterval) {
                                        lastProgressBroadcastTime = timestamp
                                        // The percentage starts at 85 and rises by one per 16000
                                        // accepted programmes: 80000 gives 90, and 240000 or more
                                        // gives 100.
                                        val percent = Math.min(processedCount, 240000) / 16000 + 85
                                        if (processedCount <= 0) {
                                            reportContentProgress("epg", percent, -1, getString(R.string.update_epg_processing), -1)
                                        } else {
                                            reportContentProgress("epg", percent, processedCount,
                                                getString(R.string.update_epg_processing_progress, processedCount), -1)
                                        }
                                    }

                                    // A full batch is copied and the live list cleared so parsing
                                    // continues at once. The parser waits while a batch is
                                    // pending, so at most one batch is on insertExecutor at a
                                    // time. A stop during the wait drops the copied batch and
                                    // leaves the loop.
                                    if (pendingCount >= batchSize) {
                                        val batch = ArrayList(epgEntries)
                                        epgEntries.clear()
                                        pendingCount = 0
                                        // Only one batch is handed to the insert executor at a time
                                        while (pendingBatches.get() >= 1 && shouldContinueUpdate()) {
                                            Thread.sleep(20L)
                                            ThreadUtils.throttle()
                                        }
                                        if (!shouldContinueUpdate()) {
                                            break@parse
                                        }
                                        // The counter is raised before submit and lowered in the
                                        // task's finally, so the waits here and below see every
                                        // batch that was handed over.
                                        pendingBatches.incrementAndGet()
                                        insertExecutor.submit {
                                            // Runs one EPG batch off the parsing thread; the pending
                                            // counter is released whatever the outcome.
                                            try {
                                                val inserted = importEpgEntries(batch)
                                                // insertedRows is updated under its own lock because
                                                // the batch tasks and this thread both add to it.
                                                synchronized(insertedRows) { insertedRows[0] += inserted }
                                            } catch (e: Exception) {
                                                Log.e("UpdateService", "[EPG] Erreur lors de l'insertion d'un lot", e)
                                                insertFailed.set(true)
                                            } finally {
                                                pendingBatches.decrementAndGet()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        eventType = xmlPullParser.next()
                    } catch (e: Exception) {
                        // Resynchronise the parser after a malformed element
                        if (xmlPullParser.eventType == XmlPullParser.START_TAG) {
                            // After an exception the parser is moved forward so the loop does not
                            // repeat the same event: nextTag from a start tag, next() otherwise.
                            // The loop then resumes with whichever event results.
                            xmlPullParser.nextTag()
                        } else {
                            xmlPullParser.next()
                        }
                        eventType = xmlPullParser.eventType
                    }
                }
                // Insert final entries
                if (epgEntries.isNotEmpty()) {
                    // This runs before the wait for pending batches below, so it can overlap with
                    // the last batch still running on insertExecutor.
                    val entriesCopy = java.util.ArrayList(epgEntries)
                    try {
                        // The last partial batch is inserted on this thread.
                        val insertedCount = importEpgEntries(entriesCopy)
                        if (insertedCount > 0) {
                            synchronized(insertedRows) { insertedRows[0] += insertedCount }
                        }
                        Log.d("UpdateService", "[EPG] Lot final inséré avec succès: ${entriesCopy.size} programmes")
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[EPG] ❌ ERREUR CRITIQUE lors de l'insertion du lot final (${entriesCopy.size} programmes)", e)
                        insertFailed.set(true)
                    }
                }

                reportContentProgress("epg", 95, insertedRows[0], getString(R.string.update_epg_finalizing),
                    if (processedCount > 0) processedCount else -1)
                // Wait for the batches still running on the insert executor
                var lastCommitProgressAt = 0L
                // Checks every 100 ms and reports progress at most every 750 ms. A stop request
                // ends the wait early, and the check below then returns false.
                while (pendingBatches.get() > 0 && shouldContinueUpdate()) {
                    Thread.sleep(100L)
                    ThreadUtils.throttle()
                    val timestamp = SystemClock.elapsedRealtime()
                    if (timestamp - lastCommitProgressAt <= 750L) {
                        continue
                    }
                    val remaining = Math.max(0, pendingBatches.get())
                    val inserted = insertedRows[0]
                    val expected = if (processedCount > 0) processedCount else inserted
                    reportContentProgress("epg", 96, inserted,
                        getString(R.string.update_epg_committing_batches, inserted, remaining), expected)
                    lastCommitProgressAt = timestamp
                }

                Log.i("UpdateService", String.format("📊 EPG mis à jour : %d programmes insérés, %d ignorés (chaîne inconnue), %d ignorés (trop anciens), %d ignorés (trop futurs)",
                    insertedRows[0], skippedInvalidChannel, skippedTooOld, skippedTooFuture))
                val invalidCharTotal = invalidCharCount.get()

                if (invalidCharTotal > 0) {
                    Log.w("UpdateService", "⚠️ EPG: $invalidCharTotal éléments possédaient un texte invalide et ont été nettoyés.")
                }

                val insertedTotal = insertedRows[0]
                // When no programme was accepted, the expected count falls back to the inserted
                // total.
                if (processedCount <= 0) {
                    processedCount = insertedTotal
                }
                // A stopped run, or one that lost a batch, keeps the previous guide in place.
                if (!shouldContinueUpdate() || insertFailed.get()) {
                    return false
                }
                // With a rebuild under way, AppUtils.finishEpgRebuildAsync completes it through
                // EpgCommitTask, and finalized stops finally from cancelling it. Without a
                // rebuild, progress goes straight to 99 and then 100.
                if (epgReady && epgCleared && database != null && playlistId > -1) {
                    val expected = if (processedCount > 0) processedCount else insertedTotal
                    AppUtils.finishEpgRebuildAsync(database, playlistId,
                        EpgCommitTask(expected, insertedTotal, 1, this, this))
                    finalized = true
                } else {
                    reportContentProgress("epg", 99, insertedTotal, getString(R.string.update_epg_finalizing), processedCount)
                    reportContentProgress("epg", 100, insertedTotal,
                        getString(R.string.update_epg_completed, insertedTotal), processedCount)
                    finalized = false
                }
            }
            }
            val totalDuration = SystemClock.elapsedRealtime() - totalTimeStart
            // The parse duration covers parsing plus the wait for inserts. The insert and
            // promotion times come from the EpgStats installed at the start.
            logEpgDurations(downloadDuration, totalDuration, stats.insertMillis(), stats.commitMillis())
            Log.d("UpdateService", "✅ updateEPGOptimized() terminé avec succès - retour TRUE")

            try {
                // ACTION_EPG_UPDATED carries the playlist id, falling back to the active playlist,
                // and the current date as yyyy-MM-dd in the default locale. A failed broadcast is
                // only logged.
                var broadcastId = playlistId
                if (broadcastId <= 0L) {
                    broadcastId = SessionManager2.getInstance(this).getActivePlaylistId()
                }
                val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED")
                intent.putExtra("extra_epg_playlist_id", broadcastId)
                try {
                    intent.putExtra("extra_epg_date", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
                } catch (ignored: Exception) {
                    // The date extra is optional
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                Log.d("UpdateService", "📢 ACTION_EPG_UPDATED émis depuis updateEPGOptimized()")
            } catch (e: Exception) {
                Log.w("UpdateService", "Impossible d'émettre ACTION_EPG_UPDATED (updateEPGOptimized)", e)
            }

            // Finishes synchronously any rebuild that the branch above did not finalize.
            if (epgReady && epgCleared && !finalized) {
                if (database != null && playlistId > -1) {
                    AppUtils.finishEpgRebuild(database, playlistId)
                    finalized = true
                }
            }
            true
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ updateEPGOptimized() ÉCHEC - Exception capturée", e)
            broadcastStatus(80, getString(R.string.update_error_epg_failed, e.message))
            false
        } finally {
            // A rebuild that was begun but not finalized, including after an early return or an
            // exception, is cancelled so the previous guide stays in place.
            if (epgReady && epgCleared && !finalized && database != null && playlistId > -1) {
                AppUtils.cancelEpgRebuild(database)
            }
            tempFile?.let { file ->
                if (file.exists() && !file.delete()) {
                    Log.w("UpdateService", "⚠️ Impossible de supprimer le fichier temporaire EPG: ${file.absolutePath}")
                }
            }
            // Ends the in-progress broadcast that was sent before the download.
            if (epgBroadcastSent && validId > -1) {
                broadcastEpgUpdate(validId, false)
            }
            // Removes the EpgStats installed at the start so that later work does not record into
            // it.
            EpgStats.current.set(null)
            if (lockHeld) {
                UpdateLock.release(modeForRelease)
            }
        }
    }
    /**
     * OPTIMISATION STREAMING: Met à jour les films de manière optimisée
     * - Streaming: traite les films échantillon par échantillon au lieu de tout charger
     * - Cache LRU: réduit l'utilisation mémoire pour les grandes collections
     * - Batch adaptatif: taille des lots fournie par le client API
     */
    fun updateFilmsStreaming(): Boolean {
        // Resolved outside the try, so a null database or API client throws to the caller instead
        // of returning false.
        val database = this.database!!
        val apiClient = this.apiClient!!
        var streamingSuccess = false
        var usedFallback = false
        return try {
            
            reportContentProgress(
                "films",
                0,
                -1,
                getString(R.string.update_films_preparation),
                -1
            )
            reportContentProgress(
                "films",
                5,
                -1,
                getString(R.string.update_downloading_categories),
                -1
            )
            
            // Précharger les catégories
            val categoriesArray = apiClient.fetchVodCategories().get()
                ?: run {
                    // Without categories nothing is fetched; the status goes to 10% and the method
                    // returns false.
                    broadcastStatus(10, getString(R.string.update_error_vod_categories))
                    return false
                }
            
            val categoryMap = HashMap<String, String>()
            for (i in 0 until categoriesArray.length()) {
                val category = categoriesArray.getJSONObject(i)
                categoryMap[category.optString("category_id", "")] = category.optString("category_name", "Outros")
            }
            
            // OPTIMISATION MÉMOIRE: Charger seulement les hashes nécessaires avec cache LRU
            reportContentProgress(
                "films",
                10,
                -1,
                getString(R.string.update_downloading_films),
                -1
            )
            val contentHashDao = database.contentHashDao()
            
            // Compter les hashes existants
            val count = contentHashDao.countHashes(userId, playlistId, "film")
            android.util.Log.d("UpdateService", "[Films] Hash count total: $count")
            
            // Si la collection est très grande (>20k films), utiliser un cache LRU intelligemment
            val useLruCache = count > 20000
            
            // Above 20000 stored hashes the ContentHashCache map replaces a full load. It is a var
            // because the fallback path swaps in freshly loaded hashes.
            var existingHashes: Map<Int, String> = if (useLruCache) {
                // Utiliser le cache LRU pour les grandes collections
                android.util.Log.d("UpdateService", "[Films] Utilisation cache LRU pour $count hashes (éviter OOM)")
                ContentHashCache(contentHashDao, "film", userId, playlistId)
            } else {
                // Charger tout en mémoire pour les collections plus petites
                android.util.Log.d("UpdateService", "[Films] Chargement normal des $count hashes")
                contentHashDao.loadHashes(userId, playlistId, "film")
            }
            
            // Films stored without a tmdb id. The set goes to UpdateProcessor and, on the fallback
            // path, to importFilms, which rewrites such a film once when the feed now carries an
            // id. A failed query leaves the set empty.
            val missingStreamIds = HashSet<Int>()
            try {
                val missingTmdbStreams = database.filmDao().getStreamIdsWithoutTmdb(userId, playlistId)
                if (missingTmdbStreams.isNotEmpty()) {
                    missingStreamIds.addAll(missingTmdbStreams)
                }
            } catch (e: Exception) {
                android.util.Log.w("UpdateService", "[Films] Impossible de charger les IDs sans tmdb_id", e)
            }
            if (missingStreamIds.isNotEmpty()) {
                android.util.Log.d("UpdateService", "[Films] TMDB manquants en base: ${missingStreamIds.size}")
            }
            
            // Variables pour tracking
            val addedCount = intArrayOf(0)
            val updatedCount = intArrayOf(0)
            val unchangedCount = intArrayOf(0)
            val removedCount = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            
            // Liste pour accumuler les sauvegardes par lots
            val fallbackPendingContent = HashMap<String, GroupEntity>()
            val seenStreamIds = HashSet<String>()
            val pendingSaves = ArrayList<FilmEntity>()
            val pendingUpdates = ArrayList<FilmEntity>()
            val pendingExtraSaves = ArrayList<ContentHashEntity>()
            
            val streamedRemoteIds = HashSet<Int>()

            val batchSize = ApiCredentials.getAdaptiveBatchSize()
            android.util.Log.d("UpdateService", "[Films] Utilisation batch adaptatif: $batchSize")
            // UpdateProcessor, variant 1, receives all the working state and fills it as items
            // stream in. Any exception marks the stream as failed.
            streamingSuccess = try {
                apiClient.streamVodStreams(UpdateProcessor(
                    /* service = */ this,
                    /* categoryMap = */ categoryMap,
                    /* existingHashes = */ existingHashes,
                    /* pendingContent = */ fallbackPendingContent,
                    /* seenStreamIds = */ seenStreamIds,
                    /* streamedRemoteIds = */ streamedRemoteIds,
                    /* missingStreamIds = */ missingStreamIds,
                    /* pendingSaves = */ pendingSaves,
                    /* pendingUpdates = */ pendingUpdates,
                    /* pendingExtraSaves = */ pendingExtraSaves,
                    /* addedCount = */ addedCount,
                    /* updatedCount = */ updatedCount,
                    /* unchangedCount = */ unchangedCount,
                    /* totalProcessed = */ totalProcessed,
                    /* batchSize = */ batchSize,
                    /* contentHashDao = */ contentHashDao,
                    /* listener = */ this,
                    /* variant = */ 1
                ))
                true
            } catch (e: Exception) {
                android.util.Log.e("UpdateService", "[Films] Erreur lors du streaming VOD", e)
                false
            }
            
            // A failed stream, or one that yielded no ids, triggers the fallback. Every buffer and
            // counter is reset and the hashes reloaded, because batches the stream already saved
            // changed the stored hashes. A failed reload falls back to an empty map.
            if (!streamingSuccess || streamedRemoteIds.isEmpty()) {
                if (streamingSuccess && streamedRemoteIds.isEmpty()) {
                    android.util.Log.w("UpdateService", "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle")
                }
                // Déclencher une tentative si le streaming a échoué ou retourne 0 résultats
                reportContentProgress(
                    "films",
                    10,
                    -1,
                    getString(R.string.update_films_preparation),
                    -1
                )
                broadcastStatus(15, getString(R.string.update_retry_films))
            // Le fallback doit repartir à zéro pour ne pas fausser les compteurs s'il y a eu des tentatives précédentes.
            pendingSaves.clear()
            pendingUpdates.clear()
            pendingExtraSaves.clear()
            seenStreamIds.clear()
            streamedRemoteIds.clear()
            fallbackPendingContent.clear()
            totalProcessed[0] = 0
            addedCount[0] = 0
            updatedCount[0] = 0
            unchangedCount[0] = 0
            removedCount[0] = 0
            val refreshedHashes: Map<Int, String> = try {
                if (useLruCache) {
                    ContentHashCache(contentHashDao, "film", userId, playlistId)
                } else {
                    contentHashDao.loadHashes(userId, playlistId, "film")
                }
            } catch (e: Exception) {
                android.util.Log.w("UpdateService", "[Films] Impossible de recharger les hashes pour le fallback", e)
                HashMap()
            }
            usedFallback = loadFilmsFallback(
                    categoryMap,
                    refreshedHashes,
                    fallbackPendingContent,
                    seenStreamIds,
                    streamedRemoteIds,
                    missingStreamIds,
                    pendingSaves,
                    pendingUpdates,
                    pendingExtraSaves,
                    addedCount,
                    updatedCount,
                    unchangedCount,
                    totalProcessed,
                    batchSize,
                    database,
                    contentHashDao,
                    this,
                    playlistId,
                    userId
            )
            
            // If the fallback fails too, the method returns false before the final save and
            // deletion.
            if (!usedFallback) {
                broadcastStatus(20, getString(R.string.update_error_films))
                return false
            }
            // The stats logging further down uses the reloaded map.
            existingHashes = refreshedHashes
            }
            
            if (usedFallback) {
                android.util.Log.d("UpdateService", "[Films] Fallback get_vod_streams exécuté avec succès (service)")
            }
            
            // Sauvegarder les derniers lots en attente

            if (pendingSaves.isNotEmpty() || pendingUpdates.isNotEmpty()) {
                // Saves what the stream or fallback left unsaved. A failure is logged and the run
                // still goes on to deletion.
                val db = database
                try {
                    db.runInTransaction(
                        BatchSaveTask(
                            /* pendingSaves = */ pendingSaves,
                            /* database = */ db,
                            /* pendingUpdates = */ pendingUpdates,
                            /* pendingExtraSaves = */ pendingExtraSaves,
                            /* contentHashDao = */ contentHashDao,
                            /* variant = */ 1
                        )
                    )
                } catch (e: Exception) {
                    android.util.Log.e("UpdateService", "[Films] Erreur lors de la sauvegarde du lot", e)
                }
            }
            
            // NETTOYAGE DES FILMS OBSOLÈTES
            android.util.Log.d("UpdateService", "[Films] Nettoyage des films obsolètes...")
            
            val allStoredFilmIds = database.filmDao().getStreamIds(userId, playlistId)
            
            // Deletion uses the ids seen this run: stored films minus streamed ids are removed
            // with their hashes. With nothing seen, an empty library returns true and a non-empty
            // one returns false without deleting.
            if (streamedRemoteIds.isNotEmpty()) {
                val filmsToRemove = HashSet(allStoredFilmIds)
                filmsToRemove.removeAll(streamedRemoteIds)
                
                if (filmsToRemove.isNotEmpty()) {
                    removedCount[0] = filmsToRemove.size
                    val removeList = ArrayList(filmsToRemove)
                    // The hashes of the deleted films are pruned only when at least one film was
                    // deleted.
                    database.filmDao().deleteByStreamIds(userId, playlistId, removeList)
                    
                    // Supprimer aussi les hashes obsolètes
                    deleteObsoleteHashes(contentHashDao, "film", userId, playlistId, removeList)
                    
                    android.util.Log.d("UpdateService", "[Films] ${removedCount[0]} films obsolètes supprimés")
                }
            } else {
                if (allStoredFilmIds.isEmpty()) {
                    android.util.Log.w("UpdateService", "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer")
                    return true
                } else {
                    android.util.Log.w(
                        "UpdateService",
                        "[Films] Aucun contenu récupéré ; suppression annulée pour protéger ${allStoredFilmIds.size} films existants"
                    )
                    val message = getString(R.string.update_error_films)
                    broadcastStatus(10, message)
                    return false
                }
            }
            
            android.util.Log.d("UpdateService", "[Films] STREAMING TERMINÉ - Total traités: ${totalProcessed[0]} | Ajouts: ${addedCount[0]} | Mises à jour: ${updatedCount[0]} | Inchangés: ${unchangedCount[0]} | Supprimés: ${removedCount[0]}")
            
            // NETTOYAGE DE L'HISTORIQUE ORPHELIN
            try {
                // deleteOrphans runs on each refresh that reaches this point; a failure is only
                // logged.
                val orphanCount = database.watchHistoryDao().deleteOrphans(userId, playlistId)
                if (orphanCount > 0) {
                    android.util.Log.d("UpdateService", "[Films] $orphanCount entrées d'historique orphelines supprimées")
                }
            } catch (e: Exception) {
                android.util.Log.e("UpdateService", "[Films] Erreur lors du nettoyage de l'historique orphelin", e)
            }
            
            android.util.Log.i("UpdateService", String.format(Locale.getDefault(), "[Films] Mise à jour STREAMING terminée: %d ajoutés, %d modifiés, %d inchangés, %d supprimés", addedCount[0], updatedCount[0], unchangedCount[0], removedCount[0]))
            
            // Statistiques du cache LRU si utilisé
            if (existingHashes is ContentHashCache) {
                android.util.Log.d("UpdateService", existingHashes.stats())
            }
            
            val totalForProgress = max(totalProcessed[0], streamedRemoteIds.size)
            reportContentProgress(
                "films",
                90,
                totalProcessed[0],
                getString(R.string.update_saving_changes),
                totalForProgress.takeIf { it > 0 } ?: -1
            )
            broadcastStatus(100, getString(R.string.update_films_completed))
            true
        } catch (e: Exception) {
            android.util.Log.e("UpdateService", "[Films] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastStatus(10, getString(R.string.update_error_films_failed, e.message))
            false
        }
    }
            
    /**
     * Series counterpart of updateFilmsStreaming: categories, stored hashes, series streamed
     * through UpdateProcessor variant 0, the get_series fallback when the stream fails or yields
     * nothing, a final save, and deletion guarded against an empty feed. Unlike the films method,
     * the !! dereferences sit inside the try, so a missing database or API client returns false.
     */
    fun updateSeriesStreaming(): Boolean {
        try {
            broadcastStatus(30, getString(R.string.update_series_analysis))
            val array = apiClient!!.fetchSeriesCategories().get()
            if (array == null) {
                broadcastStatus(30, getString(R.string.update_error_series_categories))
                return false
            }
            val categoryNames = HashMap<String, String>()
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                categoryNames[jsonObject.optString("category_id", "")] = jsonObject.optString("category_name", "Outros")
            }
            val dao = database!!.contentHashDao()
            val hashCount = dao.countHashes(userId, playlistId, "serie")
            Log.d(TAG, "[Séries] Hash count total: $hashCount")
            // Large libraries use an LRU-backed view instead of loading every hash into memory
            val useLruCache = hashCount > 20000
            val existingHashes: Map<Int, String>
            if (useLruCache) {
                Log.d(TAG, "[Séries] Utilisation cache LRU pour $hashCount hashes (éviter OOM)")
                existingHashes = ContentHashCache(dao, "serie", userId, playlistId)
            } else {
                Log.d(TAG, "[Séries] Chargement normal des $hashCount hashes")
                existingHashes = dao.loadHashes(userId, playlistId, "serie")
            }
            val missingTmdbIds = HashSet<Int>()
            try {
                val idsWithoutTmdb = database!!.serieDao().getIdsWithoutTmdbId(userId, playlistId)
                if (!idsWithoutTmdb.isEmpty()) {
                    missingTmdbIds.addAll(idsWithoutTmdb)
                }
            } catch (e: Exception) {
                Log.w(TAG, "[Séries] Impossible de charger les IDs sans tmdb_id", e)
            }
            if (!missingTmdbIds.isEmpty()) {
                Log.d(TAG, "[Séries] TMDB manquants en base: " + missingTmdbIds.size)
            }
            val added = intArrayOf(0)
            val updated = intArrayOf(0)
            val unchanged = intArrayOf(0)
            val deleted = intArrayOf(0)
            val processed = intArrayOf(0)
            val pendingHashes = HashMap<String, GroupEntity>()
            val pendingIds = HashSet<String>()
            val newSeries = ArrayList<SerieEntity>()
            val updatedSeries = ArrayList<SerieEntity>()
            val newHashes = ArrayList<ContentHashEntity>()
            val seenSeriesIds = HashSet<Int>()
            val batchSize = ApiCredentials.getAdaptiveBatchSize()
            Log.d(TAG, "[Séries] Utilisation batch adaptatif: $batchSize")

            var streamed: Boolean
            try {
                apiClient!!.streamSeries(
                    UpdateProcessor(
                        this, categoryNames, existingHashes, pendingHashes, pendingIds, seenSeriesIds,
                        missingTmdbIds, newSeries, updatedSeries, newHashes, added, updated, unchanged,
                        processed, batchSize, dao, this, 0
                    )
                )
                streamed = true
            } catch (e: Exception) {
                Log.e(TAG, "[Séries] Erreur lors du streaming Series", e)
                streamed = false
            }

            val activeHashes: Map<Int, String>
            val fallbackUsed: Boolean
            // The fallback resets every buffer and counter and reloads the hashes, as
            // updateFilmsStreaming does. activeHashes records which map was in use, for the stats
            // log.
            if (streamed && !seenSeriesIds.isEmpty()) {
                activeHashes = existingHashes
                fallbackUsed = false
            } else {
                if (streamed && seenSeriesIds.isEmpty()) {
                    Log.w(TAG, "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle")
                }
                // Nothing usable was streamed: reset the state and retry through the fallback loader
                reportContentProgress("series", 30, -1, getString(R.string.update_series_analysis), -1)
                broadcastStatus(35, getString(R.string.update_retry_series))
                newSeries.clear()
                updatedSeries.clear()
                newHashes.clear()
                seenSeriesIds.clear()
                deleted[0] = 0
                unchanged[0] = 0
                updated[0] = 0
                added[0] = 0
                processed[0] = 0
                pendingIds.clear()
                pendingHashes.clear()
                var reloadedHashes: Map<Int, String>
                try {
                    reloadedHashes = if (useLruCache) {
                        ContentHashCache(dao, "serie", userId, playlistId)
                    } else {
                        dao.loadHashes(userId, playlistId, "serie")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[Séries] Impossible de recharger les hashes pour le fallback", e)
                    reloadedHashes = HashMap()
                }
                fallbackUsed = loadSeriesFallback(
                    categoryNames, reloadedHashes, pendingHashes, pendingIds, seenSeriesIds, missingTmdbIds,
                    newSeries, updatedSeries, newHashes, added, updated, unchanged, processed, batchSize,
                    database!!, dao, this, playlistId, userId
                )
                if (!fallbackUsed) {
                    broadcastStatus(35, getString(R.string.update_error_series))
                    return false
                }
                activeHashes = reloadedHashes
            }

            if (fallbackUsed) {
                Log.d(TAG, "[Séries] Fallback get_series exécuté avec succès (service)")
            }
            if (!newSeries.isEmpty() || !updatedSeries.isEmpty()) {
                val db = database
                try {
                    db!!.runInTransaction(BatchSaveTask(newSeries, db, updatedSeries, newHashes, dao, 2))
                } catch (e: Exception) {
                    Log.e(TAG, "[Séries] Erreur lors de la sauvegarde du lot", e)
                }
            }
            Log.d(TAG, "[Séries] Nettoyage des séries obsolètes...")
            val storedIds = database!!.serieDao().getIds(userId, playlistId)
            // Same guard as for films: with nothing seen, stored series are kept.
            if (seenSeriesIds.isEmpty()) {
                // Never wipe an existing library because nothing was received
                if (!storedIds.isEmpty()) {
                    Log.w(
                        TAG,
                        "[Séries] Aucune série récupérée ; suppression annulée pour protéger " +
                            storedIds.size + " séries existantes"
                    )
                    broadcastStatus(30, getString(R.string.update_error_series))
                    return false
                }
                Log.w(TAG, "[Séries] Aucune série récupérée mais bibliothèque vide - rien à supprimer")
                return true
            }
            // Stored ids minus seen ids are the series to delete, together with their hashes.
            val staleIds = HashSet(storedIds)
            staleIds.removeAll(seenSeriesIds)
            if (!staleIds.isEmpty()) {
                deleted[0] = staleIds.size
                val staleIdList = ArrayList(staleIds)
                database!!.serieDao().deleteByIds(userId, playlistId, staleIdList)
                // The hashes of the deleted series go with them, mirroring the series deletion
                // above.
                deleteObsoleteHashes(dao, "serie", userId, playlistId, staleIdList)
                Log.d(TAG, "[Séries] " + deleted[0] + " séries obsolètes supprimées")
            }
            Log.d(
                TAG,
                "[Séries] STREAMING TERMINÉ - Total traités: " + processed[0] + " | Ajouts: " +
                    added[0] + " | Mises à jour: " + updated[0] + " | Inchangées: " + unchanged[0] +
                    " | Supprimées: " + deleted[0]
            )
            Log.i(
                TAG,
                String.format(
                    Locale.getDefault(),
                    "[Séries] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées",
                    added[0], updated[0], unchanged[0], deleted[0]
                )
            )
            if (activeHashes is ContentHashCache) {
                Log.d(TAG, activeHashes.stats())
            }
            val max = Math.max(processed[0], seenSeriesIds.size)
            val savingStatus = getString(R.string.update_saving_changes)
            reportContentProgress("series", 90, processed[0], savingStatus, if (max <= 0) -1 else max)
            broadcastStatus(100, getString(R.string.update_series_completed))
            return true
        } catch (e: Exception) {
            Log.e(TAG, "[Séries] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastStatus(30, getString(R.string.update_error_series_failed, e.message))
            return false
        }
    }

    /**
     * Persist progress for content types and broadcast a progress update.
     */
    fun reportContentProgress(contentType: String, progress: Int, currentCount: Int, status: String?, totalCount: Int) {
        val progressStartTime = SystemClock.elapsedRealtime()
        // Drops a report that matches the last one in status and progress if it arrives within 500
        // ms.
        if (TextUtils.equals(status, currentStatus) && currentProgress == progress &&
            (progressStartTime - lastContentReportTime) < 500L) {
            return
        }

        currentStatus = status
        currentProgress = progress
        lastContentReportTime = progressStartTime

        contentProgress[contentType] = progress
        var progressSum = 0
        for (value in contentProgress.values) {
            progressSum += value
        }
        // The broadcast value is the integer average over every content type reported so far:
        // films at 40 and series at 65 give 52.
        val totalProgress = progressSum / maxOf(1, contentProgress.size)

        if (!TextUtils.isEmpty(contentType)) {
            try {
                // The persisted per-type fields are normalized: progress is clamped to 0-100, and
                // a negative count or a total of 0 or less becomes -1. Completed is true at 100%
                // or when the count reaches a known total, such as 500 of 500. apply() writes
                // asynchronously, unlike the commits in broadcastStatus.
                val normalizedProgress = progress.coerceIn(0, 100)
                val normalizedCurrent = if (currentCount < 0) -1 else currentCount
                val normalizedTotal = if (totalCount <= 0) -1 else totalCount
                val completed = normalizedProgress >= 100 ||
                    (normalizedTotal > 0 && normalizedCurrent >= normalizedTotal)
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putString("last_update_content_type", contentType.lowercase(Locale.ROOT))
                editor.putInt("last_update_content_progress", normalizedProgress)
                editor.putInt("last_update_content_current", normalizedCurrent)
                editor.putInt("last_update_content_total", normalizedTotal)
                editor.putBoolean("last_update_content_completed", completed)
                editor.putString("last_update_content_status", status ?: "")
                editor.apply()
            } catch (error: Exception) {
                Log.w(TAG, "Impossible de persister la progression par contenu pour $contentType", error)
            }
        }

        broadcastStatus(totalProgress, status)
    }

    fun broadcastEpgUpdate(playlistId: Long, isActive: Boolean) {
        // Negative ids are not broadcast. Receivers get the playlist id and whether the guide
        // update is starting (true) or ending (false).
        if (playlistId <= -1) return
        try {
            val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS")
            intent.putExtra("extra_epg_playlist_id", playlistId)
            intent.putExtra("extra_epg_update_active", isActive)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } catch (error: Exception) {
            Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATE_IN_PROGRESS", error)
        }
    }

    /**
     * Applies the saved language unless it is sys_def, wrapping the base context before the
     * service uses it. Locale.setDefault changes the default for the whole process, and taking the
     * layout direction from Locale.ENGLISH makes it left-to-right. A null context is passed
     * through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        if (context == null) {
            context = null
        } else {
            val langCode = LocaleHelper.getLanguage(context)
            if ("sys_def" != langCode) {
                val locale = Locale(langCode)
                Locale.setDefault(locale)
                val config = Configuration(context.resources.configuration)
                config.setLocale(locale)
                config.setLayoutDirection(Locale.ENGLISH)
                context = context.createConfigurationContext(config)
            }
        }
        super.attachBaseContext(context)
    }

    fun finishWithError(message: String) {
        val applicationContext = applicationContext
        // compareAndSet turns the wake lock off once, even when several finish paths run.
        if (UpdateWakeLock.active.compareAndSet(true, false)) {
            UpdateWakeLock.setActive(applicationContext, false)
        }
        // Clear the global refresh suppression used by AutoUpdateManager
        val coordinatorContext = getApplicationContext()
        // suppress_followup, set by cancelAutoUpdateWork, is removed when a run ends, and the
        // coordinator returns to manual mode.
        if (coordinatorContext != null) {
            val coordinatorEditor = coordinatorContext.getSharedPreferences("AutoUpdateCoordinator", MODE_PRIVATE).edit()
            if (coordinatorEditor != null) {
                coordinatorEditor.remove("suppress_followup").apply()
            }
        }
        UpdateCoordinator.setMode(UpdateOwner.MANUAL)

        try {
            // is_auto_update_in_progress is read before it is cleared, so the decision to stop the
            // service below still sees it. last_update_time is recorded even though the run
            // failed.
            val sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val wasAutoUpdate = sp.getBoolean("is_auto_update_in_progress", false)
            val editor = sp.edit()
            editor.putBoolean("is_updating", false)
            editor.putBoolean("is_auto_update_in_progress", false)
            editor.putLong("last_update_time", System.currentTimeMillis())
            editor.putString("last_update_status", message)
            editor.putInt("last_update_progress", 0)
            commitPreferences(editor)

            val completeIntent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            completeIntent.putExtra("success", false)
            completeIntent.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent)

            // Notify listeners
            for (listener in ArrayList(listeners)) {
                listener?.let {
                    try {
                        it.onComplete(message, false)
                    } catch (e: java.lang.Exception) {
                        Log.w(TAG, "Erreur lors de la notification du callback", e)
                    }
                }
            }
            updating = false

            if (followupSuppressed) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                followupSuppressed = false
            }

            if (wasAutoUpdate) {
                Log.d(TAG, "Fin de mise à jour automatique - Arrêt programmé du service")
                // Only an automatic run stops the service, two seconds later on the main thread
                // through ServiceStopTask mode 2. Any exception in this block is swallowed.
                Handler(Looper.getMainLooper()).postDelayed(ServiceStopTask(this, 2), 2000)
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Final step of a run on both success and failure: releases the wake lock flag, clears the
     * follow-up suppression, stores the final status and progress, sends UPDATE_COMPLETE and
     * notifies listeners. On success it also stamps the playlist's last update date. Unlike
     * finishWithError, it does not schedule the service to stop.
     */
    fun finishUpdate(success: Boolean) {
        val applicationContext = applicationContext
        if (UpdateWakeLock.active.compareAndSet(true, false)) {
            UpdateWakeLock.setActive(applicationContext, false)
        }
        // Ensure suppression flag is cleared when update completes
        val coordinatorContext = getApplicationContext()
        if (coordinatorContext != null) {
            val coordinatorEditor = coordinatorContext.getSharedPreferences("AutoUpdateCoordinator", MODE_PRIVATE).edit()
            if (coordinatorEditor != null) {
                coordinatorEditor.remove("suppress_followup").apply()
            }
        }
        // Reset coordinator mode back to MANUAL now that update completed
        UpdateCoordinator.setMode(UpdateOwner.MANUAL)

        var finalStatus: String?
        if (success) {
            finalStatus = getString(R.string.update_completed_success)
        } else {
            // On failure, the stored status decides the message. A status containing the literal
            // avertissement becomes the warnings text; one not containing the str092d string
            // becomes the failure text; any other is kept as stored.
            val sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            finalStatus = sp.getString("last_update_status", "")
            if (finalStatus != null && finalStatus.contains("avertissement")) {
                finalStatus = getString(R.string.update_completed_warnings)
            } else if (finalStatus == null || !finalStatus.contains(getString(R.string.str092d))) {
                finalStatus = getString(R.string.update_completed_failed)
            }
        }

        try {
            val targetPlaylistId = playlistId
            // The playlist row is stamped only on success with a positive id, and a failure there
            // is ignored.
            if (success && database != null && targetPlaylistId > 0) {
                try {
                    database?.playlistDao()?.updateLastUpdateDate(targetPlaylistId, Date())
                } catch (e: Exception) {
                }
            }

            val sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val editor = sp.edit()
            editor.putBoolean("is_updating", false)
            editor.putBoolean("is_auto_update_in_progress", false)
            editor.putLong("last_update_time", System.currentTimeMillis())
            editor.putString("last_update_status", finalStatus)
            // Progress is stored as 100 on success and 0 otherwise.
            editor.putInt("last_update_progress", if (success) 100 else 0)
            commitPreferences(editor)

            val completeIntent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            completeIntent.putExtra("success", success)
            completeIntent.putExtra("message", finalStatus)
            LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent)

            // Notify listeners
            for (listener in ArrayList(listeners)) {
                listener?.let {
                    try {
                        it.onComplete(finalStatus, success)
                    } catch (e: java.lang.Exception) {
                        Log.w(TAG, "Erreur lors de la notification du callback", e)
                    }
                }
            }
            updating = false

            if (followupSuppressed) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                followupSuppressed = false
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Persists status and progress to IPTVPrefs with a synchronous commit, sends UPDATE_STATUS
     * locally and updates the foreground notification. status must not be null, because the !!
     * throws before the try. While a stop is requested, only the cancellation message gets
     * through, and exact repeats are dropped.
     */
    fun broadcastStatus(progress: Int, status: String?) {
        // Si on a demandé l'arrêt (ex: Home screen ouvert), on ignore les updates de statut
        // sauf pour le message d'annulation lui-même.
        if (stopRequested && !TextUtils.equals(status, getString(R.string.update_cancelled))) {
            Log.d(TAG, "broadcastUpdateStatus ignoré car stopRequested=true (status=$status)")
            return
        }

        // Ignorer les messages redondants consécutifs (même statut et même progression)
        if (status!! == lastBroadcastStatus && progress == lastBroadcastProgress) {
            return
        }

        lastBroadcastStatus = status
        lastBroadcastProgress = progress
        try {
            val updateTime = System.currentTimeMillis()
            // throttle uniquement les updates intermédiaires (0..100), laisser passer fin & erreurs
            if (progress != 0 && progress != 100 && !status.contains(getString(R.string.text_erreur_lowercase)) && !status.contains(getString(R.string.text_erreur_uppercase)) && !status.contains(getString(R.string.str0a38))) {
                // Intermediate values are limited to one every 500 ms. 0%, 100% and messages
                // containing one of the error strings skip this throttle.
                if ((updateTime - lastUpdateTime) < 500L) {
                    return
                }
            }
            lastUpdateTime = updateTime

            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val editor = prefs.edit()
            // Each broadcast writes is_updating true; the finish methods and setUpdating(false)
            // set it back to false afterwards.
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", status)
            editor.putInt("last_update_progress", progress)
            commitPreferences(editor)

            val statusIntent = Intent("com.albevo.wave_iptv.UPDATE_STATUS")
            statusIntent.putExtra("status", status)
            statusIntent.putExtra("progress", progress)
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent)

            val notificationText = "$status ($progress%)"
            // showNotification turns the first call into startForeground and later calls into
            // notification updates.
            showNotification(notificationText, false)

            currentStatus = status
            currentProgress = progress
        } catch (e: java.lang.Exception) {
            // If persisting or broadcasting fails, the in-memory status is still updated.
            try {
                currentStatus = status
                currentProgress = progress
            } catch (inner: java.lang.Exception) {
            }
        }
    }
        /**
         * Empties the in-memory caches and invalidates GroupCountCache; performUpdate and
         * onDestroy call it. The 500 ms sleep blocks the calling thread, and an interrupt during
         * it is restored.
         */
        fun clearCaches(): Unit {
        try {
            GroupCountCache.invalidate() // the live home reads its group counts again
            cache.clear()
            activeIds.clear()
            processedIds.clear()
            loadedSerieIds.clear()
            seriesCache.clear()
            epgCache.clear()
            cache2.clear()

            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } catch (e: Exception) {
        }
    }

        /**
         * Queues SessionTaskRunnable mode 6 on the database's query executor for the session's
         * active playlist and returns before that task runs. A missing active playlist or any
         * error is logged and ignored.
         */
        fun cleanOldEpg(): Unit {
        try {
            Log.d("UpdateService", "🧹 Début du nettoyage EPG - suppression des programmes > 7 jours passés")

            recoverDatabase()

            // Obtenir la playlist active
            val sessionManager = SessionManager2.getInstance(this)
            val currentPlaylistId = sessionManager.getActivePlaylistId()

            if (currentPlaylistId == -1L) {
                Log.w("UpdateService", "Pas de playlist active pour le nettoyage EPG")
                return
            }

            database?.queryExecutor?.execute(SessionTaskRunnable(this, currentPlaylistId, 6))
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ Erreur lors du nettoyage EPG (non critique)", e)
            // L'erreur n'est pas critique, on continue
        }
    }

        /**
         * Failure-only completion used after a critical error. It clears updating and
         * stopRequested, commits the message, sends UPDATE_COMPLETE with success false and
         * notifies listeners. If that fails, is_updating is still reset and a finalization error
         * status is broadcast.
         */
        fun completeUpdate(message: String?): Unit {
        try {
            updating = false
            stopRequested = false

            val prefs =
                getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            commitPreferences(
                prefs.edit()
                    .putBoolean("is_updating", false)
                    .putString("last_update_status", message)
                    .putInt("last_update_progress", 0)
            )

            val completeIntent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            completeIntent.putExtra("success", false)
            completeIntent.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent)

            val listenersCopy: MutableList<ProgressListener> =
                ArrayList<ProgressListener>(listeners)
            for (listener in listenersCopy) {
                if (listener != null) {
                    try {
                        listener.onComplete(message, false)
                    } catch (e: Exception) {
                        Log.w("UpdateService", "Erreur lors de la notification du callback", e)
                    }
                }
            }

            Log.d("UpdateService", "Mise à jour terminée - Succès: false, Message: " + message)
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ Erreur dans completeUpdate", e)
            try {
                updating = false
                val prefs =
                    getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                commitPreferences(
                    prefs.edit().putBoolean("is_updating", false)
                )
                broadcastStatus(0, getString(R.string.update_error_finalization))
            } catch (e2: Exception) {
                Log.e("UpdateService", "❌ Erreur critique dans completeUpdate", e2)
            }
        }
    }

        /**
         * Builds a ChaineTVEntity from one live-stream JSON object. The setters do not share the
         * JSON key names: the user and playlist ids go to startTime and endTime, the player URL to
         * programTitle, stream_icon to setStreamUrl, category_id to setLogo, tv_archive to
         * mediaType, tv_archive_duration to number, and the group id to playlistId. stream_id and
         * name are required, and getInt or getString throw when they are missing.
         */
        fun parseChannel(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?,
        index: Int
    ): ChaineTVEntity {
        val channel = ChaineTVEntity()
        channel.channelId = obj!!.getInt("stream_id")
        channel.startTime = userId
        channel.endTime = playlistId
        channel.setName(obj.getString("name"))

        try {
            // A URL that cannot be built, including when the client is missing, becomes an empty
            // string rather than failing the channel.
            channel.programTitle = apiClient!!.getLiveStreamUrl(obj.getInt("stream_id"))
        } catch (e: Exception) {
            channel.programTitle = ""
        }

        channel.setStreamUrl(obj.optString("stream_icon", ""))
        channel.setTvgId(obj.optString("epg_channel_id", ""))
        channel.setLogo(obj.optString("category_id", ""))
        channel.playlistId = groupId
        channel.mediaType = obj.optInt("tv_archive", 0)
        channel.number = obj.optInt("tv_archive_duration", 0)

        val added = DateUtils.parseTimestamp(obj.optString("added", ""))
        // position takes the added timestamp, or last_modified when added parses to 0.
        channel.position = if (added == 0) DateUtils.parseTimestamp(obj.optString("last_modified", "")) else added
        channel.setTvgId(obj.optString("epg_channel_id", ""))

        channel.playlistId = groupId
        channel.sortKey = index
        channel.groupId = 0

        Log.v(
            "UpdateService", "Chaine créée (UpdateService): id=" + channel.channelId +
                    ", nom=" + channel.name +
                    ", userId=" + channel.startTime +
                    ", playlistId=" + channel.endTime +
                    ", groupId=" + channel.playlistId +
                    ", originalOrder=" + channel.sortKey
        )
        return channel
    }

        /**
         * Builds a FilmEntity from one VOD JSON object; stream_id and name are required. order
         * comes from the group row, or 9999 when the group is missing, at the cost of one group
         * lookup per film. addedTime uses added and falls back to last_modified when that parses
         * to 0. The tmdb id is set only when it is non-empty.
         */
        @Throws(JSONException::class)
        fun parseFilm(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?
    ): FilmEntity {
        val film: FilmEntity = FilmEntity()
        film.streamId = obj!!.getInt("stream_id")
        film.userId = userId
        film.playlistId = playlistId
        film.title = obj.getString("name")
        film.plot = obj.optString("description", "")
        try {
            film.streamUrl = apiClient!!.getVodStreamUrl(obj.getInt("stream_id"))
        } catch (e: Exception) {
            film.streamUrl = ""
        }
        film.posterUrl = obj.optString("stream_icon", "")
        film.rating = obj.optString("rating", "0")
        film.categoryId = obj.optString("category_id", "")

        val group = database!!.groupDao().findById(groupId ?: -1L)
        if (group != null) {
            film.order = group.getOrder()
        } else {
            film.order = 9999
        }
        val added = DateUtils.parseTimestamp(obj.optString("added", ""))
        film.addedTime = if (added == 0) DateUtils.parseTimestamp(obj.optString("last_modified", "")) else added
        film.containerExtension = obj.optString("container_extension", "")
        val tmdbId = AppUtils.extractTmdbId(obj)
        if (!TextUtils.isEmpty(tmdbId)) {
            film.setTmdbId(tmdbId)
        }

        film.groupId = groupId
        return film
    }

        /**
         * Builds a SerieEntity from one series JSON object; series_id and name are required.
         * streamUrl is assembled from the client's base URL, username, password and the series
         * number, and is empty when that fails. lastModified prefers last_modified and falls back
         * to added, the reverse of parseFilm. Only the first backdrop_path entry is kept, the null
         * checks leave every listed text field non-null, and category defaults to Outros.
         */
        @Throws(JSONException::class)
        fun parseSeries(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?
    ): SerieEntity {
        val series = SerieEntity()
        series.seriesId = obj!!.getInt("series_id").toLong()
        series.userId = userId
        series.playlistId = playlistId
        series.title = obj.getString("name")
        series.originalName = obj.getString("name")
        series.plot = obj.optString("plot", "")
        series.cover = obj.optString("cover", "")
        series.streamUrl =
            if (obj.has("series_id")) try {
                val client = apiClient!!
                val seriesNum = obj.getInt("series_id")
                "${client.baseUrl}/series/${client.username}/${client.password}/${seriesNum}.mp4"
            } catch (e: Exception) {
                ""
            } else ""
        series.categoryId = obj.optString("category_id", "")
        val group = database!!.groupDao().findById(groupId ?: -1L)
        if (group != null) {
            series.groupOrder = group.getOrder()
        } else {
            series.groupOrder = 9999
        }
        series.rating = obj.optString("rating", "0")
        series.releaseDate = obj.optString("releaseDate", "")
        series.cast = obj.optString("cast", "")
        series.director = obj.optString("director", "")
        series.genre = obj.optString("genre", "")

        val lastModified = DateUtils.parseTimestamp(obj.optString("last_modified", ""))
        series.lastModified = if (lastModified == 0) DateUtils.parseTimestamp(obj.optString("added", "")) else lastModified
        series.trailerUrl = obj.optString("youtube_trailer", "")
        val tmdbId = AppUtils.extractTmdbId(obj)
        if (!TextUtils.isEmpty(tmdbId)) {
            series.setTmdbId(tmdbId)
        }
        val backdropPaths = obj.optJSONArray("backdrop_path")
        if (backdropPaths != null && backdropPaths.length() > 0) {
            series.backdropPath = backdropPaths.getString(0)
        }
        series.groupId = groupId
        if (series.title == null) series.title = ""
        if (series.originalName == null) series.originalName = series.title
        if (series.plot == null) series.plot = ""
        if (series.cover == null) series.cover = ""
        if (series.streamUrl == null) series.streamUrl = ""
        if (series.rating == null) series.rating = ""
        if (series.network == null) series.network = ""
        if (series.status == null) series.status = ""
        if (series.backdropPath == null) series.backdropPath = ""
        if (series.trailerUrl == null) series.trailerUrl = ""
        if (series.tmdbId == null) series.tmdbId = ""


        if (series.categoryId == null) series.categoryId = ""

        if (series.genre == null) series.genre = ""
        if (series.releaseDate == null) series.releaseDate = ""
        if (series.cast == null) series.cast = ""
        if (series.director == null) series.director = ""
        if (series.language == null) series.language = ""
        val cat = series.resolveCategory()
        series.category = if (cat != null) cat else "Outros"
        return series
    }

        /**
         * Tapping the notification opens MainActivity, and recent Android versions require the
         * FLAG_IMMUTABLE mutability flag on the PendingIntent. The channel id must match the one
         * onCreate registers.
         */
        fun buildNotification(message: String): Notification {
        val notifIntent: Intent? = Intent(this, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "update_service_channel")
        builder.setContentTitle(getString(R.string.update_service_title))
        builder.setContentText(message)
        builder.setSmallIcon(R.drawable.ic_sync)
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }



        /**
         * Downloads the guide into outputFile in up to three attempts, overwriting the file each
         * time. Compression is tried first; on the API source, a gzip or chunking failure switches
         * it off for an immediate retry. Other transient errors wait 400 ms times the attempt
         * number. Cancellation, a non-transient error or failure of the last attempt throws.
         * Example: attempt 1 hits a gzip error, attempt 2 runs uncompressed and hits a reset, and
         * attempt 3 starts after 800 ms.
         */
        fun downloadEpg(
        outputFile: File,
        context: UpdateService,
        isCustomEpg: Boolean,
        epgUrl: String?
    ) {
        val maxAttempts = 3
        var lastError: IOException? = null
        var enableContentCompression = true

        for (attempt in 1..maxAttempts) {
            if (!shouldContinueUpdate()) {
                throw InterruptedIOException("EPG download cancelled")
            }

            var totalRead = 0L
            try {
                // For the API source, enableContentCompression makes openEpgStream choose
                // fetchEpgOptimized over fetchEpgPlain; for a custom URL the flag has no effect.
                val rawStream = openEpgStream(epgUrl, isCustomEpg, enableContentCompression)
                    ?: throw IOException("Flux EPG null")
                rawStream.use { openedRawStream ->
                    HttpFetch.unwrapGzipLayers(openedRawStream, "UpdateService").use { source ->
                        BufferedInputStream(source, 64 * 1024).use { input ->
                            FileOutputStream(outputFile, false).use { fileOutput ->
                                BufferedOutputStream(fileOutput, 64 * 1024).use { output ->
                                    val buffer2 = ByteArray(16 * 1024)
                                    var bytesRead: Int
                                    var lastUiUpdateTs = SystemClock.elapsedRealtime()

                                    // A stop is checked after every read of up to 16 KB. Progress
                                    // in whole megabytes is broadcast at 82%, at most every 500
                                    // ms.
                                    while (input.read(buffer2).also { bytesRead = it } != -1) {
                                        if (!shouldContinueUpdate()) {
                                            throw InterruptedIOException("EPG download cancelled")
                                        }

                                        output.write(buffer2, 0, bytesRead)
                                        totalRead += bytesRead

                                        val nowTs = SystemClock.elapsedRealtime()
                                        if (nowTs - lastUiUpdateTs > 500) {
                                            val downloadedMb = (totalRead / (1024 * 1024)).toInt()
                                            broadcastStatus(
                                                82,
                                                context.getString(
                                                    R.string.update_epg_download_progress,
                                                    downloadedMb
                                                )
                                            )
                                            ThreadUtils.throttle()
                                            lastUiUpdateTs = nowTs
                                        }
                                    }
                                    output.flush()
                                }
                            }
                        }
                    }
                }

                Log.d(
                    "UpdateService",
                    "📥 Téléchargement EPG complet en ${Math.max(1L, totalRead / (1024 * 1024))} MB"
                )
                return
            } catch (e: Exception) {
                var rootCause: Throwable = e
                // ExecutionException and CompletionException wrappers from future-based fetches
                // are removed so the underlying cause is classified.
                while (rootCause is ExecutionException || rootCause is CompletionException) {
                    val nested = rootCause.cause ?: break
                    rootCause = nested
                }
                val currentError = (rootCause as? IOException) ?: IOException(rootCause)
                lastError = currentError
                // A read timeout is retried below; any other interruption means cancellation.
                if (currentError is InterruptedIOException && currentError !is SocketTimeoutException) {
                    // SocketTimeoutException extends InterruptedIOException, hence the explicit
                    // exclusion.
                    throw currentError
                }

                // On gzip/chunk failures, retry without content compression.
                if (!isCustomEpg && enableContentCompression) {
                    // Walks the cause chain for zip or protocol errors, or for messages mentioning
                    // gzip, chunk, unexpected end or expected leading. The retry uses continue, so
                    // it consumes an attempt without the delay.
                    val isGzipChunkFailure = generateSequence<Throwable>(currentError) { th: Throwable -> th.cause }
                        .any {
                            it is ZipException ||
                            it is ProtocolException ||
                            it.message?.lowercase()?.let { msg ->
                                msg.contains("gzip") ||
                                msg.contains("chunk") ||
                                msg.contains("unexpected end") ||
                                msg.contains("expected leading")
                            } == true
                        }
                    if (isGzipChunkFailure) {
                        enableContentCompression = false
                        Log.w(
                            "UpdateService",
                            "⚠️ EPG download failed in gzip/chunk mode after ${totalRead / (1024 * 1024)} MB, retrying without compression..."
                        )
                        continue
                    }
                }

                // Transient means a protocol, zip, socket, timeout or EOF error, or a message
                // mentioning reset, closed, timeout, connection, unexpected end, expected leading,
                // chunk or gzip.
                val isTransient = currentError is ProtocolException ||
                    currentError is ZipException ||
                    currentError is SocketException ||
                    currentError is SocketTimeoutException ||
                    currentError is EOFException ||
                    (currentError.message?.lowercase()?.contains("reset") == true) ||
                    (currentError.message?.lowercase()?.contains("closed") == true) ||
                    (currentError.message?.lowercase()?.contains("timeout") == true) ||
                    (currentError.message?.lowercase()?.contains("connection") == true) ||
                    (currentError.message?.lowercase()?.contains("unexpected end") == true) ||
                    (currentError.message?.lowercase()?.contains("expected leading") == true) ||
                    (currentError.message?.lowercase()?.contains("chunk") == true) ||
                    (currentError.message?.lowercase()?.contains("gzip") == true)

                if (!isTransient || attempt >= maxAttempts || !shouldContinueUpdate()) {
                    throw currentError
                }

                Log.w(
                    "UpdateService",
                    "⚠️ EPG download attempt $attempt/$maxAttempts failed (${currentError.javaClass.simpleName}): ${currentError.message} | downloaded=${totalRead / (1024 * 1024)}MB | allowGzip=$enableContentCompression | customEpg=$isCustomEpg"
                )

                val retryDelayMs = 400L * attempt
                try {
                    Thread.sleep(retryDelayMs)
                } catch (e2: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException("Download retry interrupted", e2)
                }
            }
        }

        // Reached only when the last attempt ends with continue, for example a compression switch
        // on attempt 3.
        throw lastError ?: IOException("EPG download failed unexpectedly")
    }

    /**
     * Reopens the database when the field is null or does not answer SELECT 1. After a failed
     * reopen, the field is nulled and opened once more. openDatabaseSync waits at most 5 s and
     * swallows errors, so callers still check database for null afterwards.
     */
    fun recoverDatabase() {
        try {
            if (database == null) {
                openDatabaseSync()
            } else if (!isDatabaseOpen()) {
                openDatabaseSync()
                if (!isDatabaseOpen()) {
                    database = null
                    openDatabaseSync()
                }
            }
        } catch (e: Exception) {
            Log.e("UpdateService", "\u274c Erreur lors de la vérification/réouverture de la base de données", e)
            try {
                database = null
                openDatabaseSync()
            } catch (ignored: Exception) { }
        }
    }

    /**
     * Handles the START_AUTO_UPDATE broadcast. When auto_update is on, it takes a partial wake
     * lock, starts the service with the same action and reschedules the WorkManager job. The wake
     * lock lives in the companion object so it outlasts receiver instances; it expires after 30
     * minutes and is released early only when starting fails.
     */
    class UpdateReceiver : android.content.BroadcastReceiver() {
        companion object {
            private const val TAG = "UpdateReceiver"
            private var wakeLock: android.os.PowerManager.WakeLock? = null

            private fun releaseWakeLock() {
                wakeLock?.let { lock ->
                    try {
                        if (lock.isHeld) {
                            lock.release()
                        }
                    } catch (e: Exception) {
                    } finally {
                        // The field is cleared even if release throws, so the next broadcast
                        // creates a new lock.
                        wakeLock = null
                    }
                }
            }
        }

        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            if ("START_AUTO_UPDATE" == intent.action) {
                val prefs = context.getSharedPreferences("IPTVPrefs", android.content.Context.MODE_PRIVATE)

                // Vérifier si les mises à jour automatiques sont activées
                val autoUpdateEnabled = prefs.getBoolean("auto_update", false)
                if (!autoUpdateEnabled) {
                    return
                }

                prefs.getBoolean("is_updating", false)

                // Acquérir un WakeLock pour éviter qu'Android tue le processus pendant la mise à jour
                try {
                    if (wakeLock == null) {
                        // Created once and then reused; setReferenceCounted(false) means a single
                        // release frees it however many times acquire ran.
                        val powerManager = context.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager?
                        wakeLock = powerManager?.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "IPTV:UpdateWakeLock"
                        )?.apply {
                            setReferenceCounted(false)
                        }
                    }

                    // acquire is skipped while the lock is held, so a second broadcast does not
                    // extend the 30-minute timeout.
                    wakeLock?.let { lock ->
                        if (!lock.isHeld) {
                            // Timeout de 30 minutes pour la mise à jour automatique
                            lock.acquire(30 * 60 * 1000L)
                            Log.d(TAG, "WakeLock acquis pour 30 minutes")
                        }
                    }

                    val serviceIntent = android.content.Intent(context, UpdateService::class.java)
                    serviceIntent.action = "START_AUTO_UPDATE"
                    // The service puts itself in the foreground from onCreate through
                    // showNotification.
                    context.startService(serviceIntent)

                    // Reprogrammer avec WorkManager pour demain
                    scheduleTomorrowUpdate(context)

                } catch (e: Exception) {
                    releaseWakeLock()
                }
            }
        }

        private fun scheduleTomorrowUpdate(context: Context) {
            // remainderOfDayJob is false, so the next run falls on the next occurrence of the
            // configured time.
            try {
                // Utiliser WorkManager pour programmer la prochaine mise à jour
                UpdateService.scheduleAutoUpdateWithWorkManager(context, false)
                Log.d(TAG, "\u2705 Prochaine mise à jour RE-programmée avec WorkManager")
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Erreur lors de la reprogrammation avec WorkManager", e)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = this.binder

    /**
     * Prepares the service for both binding and starting. It applies the saved language, registers
     * the low-importance update channel, enters the foreground at once, opens the database, seeds
     * the update_* preferences on first use and restores the last persisted run state. Auto-update
     * scheduling is refreshed when auto_update is on. Errors after the notification step are
     * swallowed.
     */
    override fun onCreate() {
        super.onCreate()

        // Appliquer la langue choisie
        val language = LocaleHelper.getLanguage(this)
        if (language != "sys_def") {
            val locale = java.util.Locale(language)
            java.util.Locale.setDefault(locale)

            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(java.util.Locale.ENGLISH)
            // Updates this service's own resources; attachBaseContext has already wrapped the base
            // context with the same locale.
            resources.updateConfiguration(config, resources.displayMetrics)
        }

        val channel = android.app.NotificationChannel(
            "update_service_channel",
            getString(com.oscar.flix.R.string.update_service_channel_name),
            android.app.NotificationManager.IMPORTANCE_LOW // <-- LOW = pas de son, pas d'interruption
        ).apply {
            description = getString(com.oscar.flix.R.string.update_service_channel_desc)
        }
        getSystemService(android.app.NotificationManager::class.java)?.createNotificationChannel(channel)

        // Basculer immédiatement en foreground
        showNotification(getString(com.oscar.flix.R.string.update_service_ready), false)

        try {
            openDatabaseSync()
            if (scheduler.isShutdown) scheduler = Executors.newSingleThreadExecutor()

            // --- restaurer les préférences existantes ---
            val sharedPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            // update_films serves as the marker: when it is absent, all four content flags are
            // written as true in one commit.
            if (!sharedPrefs.contains("update_films")) {
                val editor = sharedPrefs.edit()
                editor.putBoolean("update_films", true)
                editor.putBoolean("update_series", true)
                editor.putBoolean("update_channels", true)
                editor.putBoolean("update_epg", true)
                commitPreferences(editor)
            }
            // Restores the persisted run state, so updating can start as true if is_updating was
            // left set earlier.
            updating = sharedPrefs.getBoolean("is_updating", false)
            currentStep = sharedPrefs.getString("last_update_status", "")
            counter = sharedPrefs.getInt("last_update_progress", 0)

            // Vérifier si la mise à jour automatique est activée et programmer avec WorkManager
            val autoUpdateEnabled = sharedPrefs.getBoolean("auto_update", false)
            if (autoUpdateEnabled) {
                scheduleAutoUpdateWithWorkManager(this, false)
                Log.d("UpdateService", "Mise à jour automatique programmée avec WorkManager")
            }
        } catch (e: Exception) {
            // Erreur silencieuse
        }
    }

    /**
     * While an automatic run is updating, nothing is touched. When is_auto_update_in_progress is
     * set but no run is active, the executors and database are still kept. Otherwise the service
     * is stopped cooperatively, its executors are shut down, its caches are cleared and the
     * database field is released.
     */
    override fun onDestroy() {
        Log.d("UpdateService", "onDestroy() appelé")

        if (followupSuppressed) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            followupSuppressed = false
        }

        // Vérifier si une mise à jour automatique est en cours
        val autoUpdateInProgress = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).getBoolean("is_auto_update_in_progress", false)

        if (autoUpdateInProgress && updating) {
            Log.w("UpdateService", "\u26a0\ufe0f onDestroy() appelé pendant une mise à jour automatique - Ne pas interrompre")
            // Laisser la mise à jour continuer, ne pas mettre updating à false
            super.onDestroy()
            return
        }

        // Si ce n'est pas une mise à jour automatique, arrêter normalement
        if (!autoUpdateInProgress) {
            setUpdating(false)
        }

        // Déclencher le flag d'arrêt d'urgence (SEULEMENT si pas de mise à jour auto)
        if (!autoUpdateInProgress) {
            stopRequested = true
        }

        // N'arrêter les executors que si ce n'est pas une mise à jour automatique
        if (!autoUpdateInProgress) {
            try {
                // Each pool gets one second to finish before shutdownNow interrupts its threads,
                // which makes their shouldContinueUpdate checks fail. An interrupt during a wait
                // skips the remaining shutdowns and restores the thread's interrupt flag.
                workerPool.shutdown()
                if (!workerPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    workerPool.shutdownNow()
                }
                backgroundExecutor.shutdown()
                if (!backgroundExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    backgroundExecutor.shutdownNow()
                }
                scheduler.shutdown()
                if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow()
                }
                insertExecutor.shutdown()
                if (!insertExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    insertExecutor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } else {
            Log.d("UpdateService", "Mise à jour automatique en cours - Les executors restent actifs")
        }

        // Libération de la base SANS fermeture
        // Ne pas nettoyer les caches pendant une mise à jour auto
        if (!autoUpdateInProgress) {
            clearCaches()
            if (database != null) {
                // Only a log line runs under the AppDatabase class lock; the database is not
                // closed here, and the field is set to null below.
                synchronized(AppDatabase::class.java) {
                    Log.d("AppDatabase", "Libération de l'instance de service (sans fermeture)")
                }
                // Marquer la base comme non utilisée par le service
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("db_in_use_by_service", false)
                commitPreferences(editor)
            }
            // With the field null, any task still running stops at its next shouldContinueUpdate
            // check.
            database = null
        } else {
            Log.d("UpdateService", "Mise à jour automatique en cours - Base de données et ressources conservées")
        }

        super.onDestroy()
    }

    /**
     * Dispatches on the intent action. START_AUTO_UPDATE and UPDATE_ACTION queue a run on
     * scheduler through ServiceStopTask modes 0 and 1; STOP_UPDATE cancels the run;
     * ACTION_PREPARE_BIND forces startForeground; anything else only refreshes the notification.
     * START_STICKY lets the system restart the service with a null intent, which takes the last
     * branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action

            if ("START_AUTO_UPDATE" == action) {
                // Maintenir une notification visible pour conserver le service au premier plan
                showNotification(getString(com.oscar.flix.R.string.update_notification_auto_progress), false)

                // Marquer qu'une mise à jour automatique est en cours
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                // This flag makes performUpdate and importPlaylist force every content type on,
                // and makes updateEPGOptimized take the run lock as AUTO.
                editor.putBoolean("is_auto_update_in_progress", true)
                commitPreferences(editor)

                // Pour une mise à jour automatique, ne pas utiliser les préférences utilisateur existantes
                // mais mettre à jour tous les contenus
                Log.d("UpdateService", "\ud83e\udd16 Démarrage d'une mise à jour AUTOMATIQUE - tous les contenus seront mis à jour")
                scheduler.execute(ServiceStopTask(this, 0))

            } else if ("com.albevo.wave_iptv.UPDATE_ACTION" == action) {
                Log.d("UpdateService", "onStartCommand: Reçu une demande de mise à jour manuelle via le nouveau système.")

                // Réinitialiser l'état de mise à jour automatique
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                showNotification(
                    getString(com.oscar.flix.R.string.update_starting),
                    false
                )
                // Clears the auto flag and stores the intent's choices, each defaulting to true,
                // so the run reads them as a manual update.
                editor.putBoolean("is_auto_update_in_progress", false)
                Log.d("UpdateService", "\ud83d\udc64 Démarrage d'une mise à jour MANUELLE - respecter les choix utilisateur")

                // Sauvegarder les options depuis l'intent dans les préférences
                editor.putBoolean("update_films", intent.getBooleanExtra("update_films", true))
                editor.putBoolean("update_series", intent.getBooleanExtra("update_series", true))
                editor.putBoolean("update_channels", intent.getBooleanExtra("update_channels", true))
                editor.putBoolean("update_epg", intent.getBooleanExtra("update_epg", true))
                editor.putBoolean("keep_favorites", intent.getBooleanExtra("keep_favorites", true))
                commitPreferences(editor)
                // The scheduling call below passes remainderOfDayJob true, which pushes the next
                // automatic run one day past its next slot.
                Log.d("UpdateService", "onStartCommand: Options de mise à jour sauvegardées depuis l'intent.")

                // Programmer avec WorkManager la prochaine mise à jour automatique
                scheduleAutoUpdateWithWorkManager(applicationContext, true)

                // Lancer la mise à jour avec le scheduler
                scheduler.execute(ServiceStopTask(this, 1))

            } else if ("com.albevo.wave_iptv.STOP_UPDATE" == action) {
                Log.d("UpdateService", "onStartCommand: Reçu une demande d'arrêt de mise à jour.")
                cancelUpdate()
            } else if ("com.albevo.wave_iptv.ACTION_PREPARE_BIND" == action) {
                Log.d("UpdateService", "onStartCommand: Préparation au rattachement - forcer startForeground")
                // isProgress true makes showNotification call startForeground even when the
                // service is already in the foreground.
                showNotification(getString(com.oscar.flix.R.string.update_service_ready), true)
            } else {
                showNotification(getString(com.oscar.flix.R.string.update_service_ready), false)
                Log.d("UpdateService", "onStartCommand: Action inconnue ou absente, maintien du service en foreground.")
            }
        } else {
            showNotification(getString(com.oscar.flix.R.string.update_service_ready), false)
            Log.w("UpdateService", "onStartCommand: Intent null reçu, notification foreground réactivée.")
        }

        return START_STICKY
    }

    /**
     * Conserve l'état de la mise à jour quand l'application est retirée des tâches récentes
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // While a run is active, the current step and counter are persisted with is_updating true.
        // Otherwise is_updating is cleared and an empty status at 0% is broadcast.
        if (updating) {
            // Marquer que la mise à jour a été interrompue
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", currentStep)
            editor.putInt("last_update_progress", counter)
            commitPreferences(editor)
        } else {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", false)
            commitPreferences(editor)

            // Notifier l'UI que le service n'est plus actif
            broadcastStatus(0, "")
        }

        super.onTaskRemoved(rootIntent)
    }

    /**
     * The first call, or any call with isProgress, promotes the service with startForeground on id
     * 1001. Later calls post the same id through NotificationManager, replacing the text.
     * Failures, including a refused startForeground, are only logged.
     */
    fun showNotification(text: String, isProgress: Boolean) {
        try {
            val notification: Notification = buildNotification(text)

            if (isProgress || !followupSuppressed) {
                startForeground(1001, notification)
                followupSuppressed = true
            } else {
                val manager = getSystemService(NotificationManager::class.java)
                manager?.notify(1001, notification)
            }
        } catch (e: Exception) {
            android.util.Log.w("UpdateService", "Erreur lors de la mise à jour de la notification foreground", e)
        }
    }

    /**
     * Fetches the complete VOD list in one request and passes it to importFilms in chunks of
     * batchSize2 objects: 2500 items with a batch of 1000 give calls of 1000, 1000 and 500.
     * Arguments go to importFilms in the same order, so requestedPlaylistId arrives as userRowId,
     * totalStartTime as playlistRowId, and perfIntervalMs as the running total. Entities that
     * importFilms did not flush stay in the lists for the caller. Returns false on a stop, a null
     * response or any exception.
     */
    fun loadFilmsFallback(
        existingMap: HashMap<String, String>,
        contentMap: Map<Int, String?>,
        mutableExistingMap: HashMap<String, GroupEntity>,
        allStreamIds: HashSet<String>,
        batchEpgRefs: HashSet<Int>,
        categoryIds: HashSet<Int>,
        seriesBuffer: ArrayList<FilmEntity>,
        channelsBuffer: ArrayList<FilmEntity>,
        epgBuffer: ArrayList<ContentHashEntity>,
        batchSize: IntArray,
        processedCounts: IntArray,
        epgBufferSize: IntArray,
        perfIntervalMs: IntArray,
        batchSize2: Int,
        appDatabase: AppDatabase,
        database: ContentHashDao,  // DAO des hash de contenu
        today: UpdateService,
        totalStartTime: Long,
        requestedPlaylistId: Long
    ): Boolean {
        return try {
            val xtreamFallbackHelper = apiClient!!.getVodStreams()


            val get = xtreamFallbackHelper.get()
            val jSONArray: JSONArray? = get
            if (jSONArray == null) {
                Log.e("UpdateService", "[Films] Fallback get_vod_streams a retourné null")
                return false
            }
            val totalItems = jSONArray.length()
            // Capacity is capped at 1000 only for the initial allocation; chunks are still
            // batchSize2 long.
            val filmBuffer = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize2, 1000)))

            // Parsing Xtream API par lots de batchSize2 éléments
            for (m in 0 until totalItems) {
                if (!shouldContinueUpdate()) return false
                filmBuffer.add(jSONArray.getJSONObject(m))
                if (filmBuffer.size >= batchSize2) {
                    if (!importFilms(
                            filmBuffer,
                            existingMap,
                            contentMap,
                            mutableExistingMap,
                            allStreamIds,
                            batchEpgRefs,
                            categoryIds,
                            seriesBuffer,
                            channelsBuffer,
                            epgBuffer,
                            batchSize,
                            processedCounts,
                            epgBufferSize,
                            perfIntervalMs,
                            totalItems,
                            batchSize2,
                            appDatabase,
                            database,
                            today,
                            totalStartTime,
                            requestedPlaylistId
                        )
                    ) {
                        return false
                    }
                    filmBuffer.clear()
                }
            }
            if (filmBuffer.isNotEmpty() && !importFilms(
                    filmBuffer,
                    existingMap,
                    contentMap,
                    mutableExistingMap,
                    allStreamIds,
                    batchEpgRefs,
                    categoryIds,
                    seriesBuffer,
                    channelsBuffer,
                    epgBuffer,
                    batchSize,
                    processedCounts,
                    epgBufferSize,
                    perfIntervalMs,
                    totalItems,
                    batchSize2,
                    appDatabase,
                    database,
                    today,
                    totalStartTime,
                    requestedPlaylistId
                )
            ) {
                return false
            }
            val effectiveTotalForProgress = if (totalItems > 0) totalItems else -1
            // perfIntervalMs[0] holds the number of films counted by importFilms; this report is
            // fixed at 20%.
            reportContentProgress(
                "films",
                20,
                perfIntervalMs[0],
                today.getString(com.oscar.flix.R.string.update_downloading_films),
                effectiveTotalForProgress
            )
            true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Films] Fallback get_vod_streams a échoué", e)
            false
        }
    }

    /**
     * Series counterpart of loadFilmsFallback: the get_series list is cut into chunks of
     * batchSize2 for importSeries with the same positional argument order, and the final report is
     * fixed at 40% with the processed count.
     */
    fun loadSeriesFallback(
        existingMap: HashMap<String, String>,
        contentMap: Map<Int, String?>,
        mutableExistingMap: HashMap<String, GroupEntity>,
        allStreamIds: HashSet<String>,
        batchEpgRefs: HashSet<Int>,
        categoryIds: HashSet<Int>,
        seriesBuffer: ArrayList<SerieEntity>,
        channelsBuffer: ArrayList<SerieEntity>,
        epgBuffer: ArrayList<ContentHashEntity>,
        batchSize: IntArray,
        processedCounts: IntArray,
        epgBufferSize: IntArray,
        perfIntervalMs: IntArray,
        batchSize2: Int,
        appDatabase: AppDatabase,
        database: ContentHashDao,  // DAO des hash de contenu
        today: UpdateService,
        totalStartTime: Long,
        requestedPlaylistId: Long
    ): Boolean {
        return try {
            val xtreamFallbackHelper = apiClient!!.getSeries()


            val get = xtreamFallbackHelper.get()
            val jSONArray: JSONArray? = get
            if (jSONArray == null) {
                Log.e("UpdateService", "[Séries] Fallback get_series a retourné null")
                return false
            }
            val totalItems = jSONArray.length()
            val seriesListBuffer = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize2, 1000)))

            for (m in 0 until totalItems) {
                if (!shouldContinueUpdate()) return false
                seriesListBuffer.add(jSONArray.getJSONObject(m))
                if (seriesListBuffer.size >= batchSize2) {
                    if (!importSeries(
                            seriesListBuffer,
                            existingMap,
                            contentMap,
                            mutableExistingMap,
                            allStreamIds,
                            batchEpgRefs,
                            categoryIds,
                            seriesBuffer,
                            channelsBuffer,
                            epgBuffer,
                            batchSize,
                            processedCounts,
                            epgBufferSize,
                            perfIntervalMs,
                            totalItems,
                            batchSize2,
                            appDatabase,
                            database,
                            today,
                            totalStartTime,
                            requestedPlaylistId
                        )
                    ) {
                        return false
                    }
                    seriesListBuffer.clear()
                }
            }
            if (seriesListBuffer.isNotEmpty() && !importSeries(
                    seriesListBuffer,
                    existingMap,
                    contentMap,
                    mutableExistingMap,
                    allStreamIds,
                    batchEpgRefs,
                    categoryIds,
                    seriesBuffer,
                    channelsBuffer,
                    epgBuffer,
                    batchSize,
                    processedCounts,
                    epgBufferSize,
                    perfIntervalMs,
                    totalItems,
                    batchSize2,
                    appDatabase,
                    database,
                    today,
                    totalStartTime,
                    requestedPlaylistId
                )
            ) {
                return false
            }
            val effectiveTotalForProgress = if (totalItems > 0) totalItems else -1
            reportContentProgress(
                "series",
                40,
                perfIntervalMs[0],
                today.getString(com.oscar.flix.R.string.update_series_analysis),
                effectiveTotalForProgress
            )
            true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Séries] Fallback get_series a échoué", e)
            false
        }
    }

    /**
     * Opens the database through UiTaskRunner mode 25 on scheduler and waits up to 5 s on its
     * latch. A timeout, a rejected submit or any other error passes silently, so callers check
     * database afterwards.
     */
    fun openDatabaseSync() {
        try {
            val latch = CountDownLatch(1)
            scheduler.submit(UiTaskRunner(this, latch, 25))
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Erreur silencieuse
        }
    }

    /**
     * Import EPG entries in database
     * Retourne le nombre d'entrées valides
     */
    fun importEpgEntries(epgEntities: ArrayList<EPGEntity?>): Int {
        // Writes one batch of programmes and returns how many passed the filter, not a count
        // confirmed by the database. It returns 0 without writing when a stop was requested or
        // nothing passes. Null entries and entries rejected by isEpgEntityAllowed are removed from
        // the given list in place; the parse loop therefore passes copies.
        if (!shouldContinueUpdate()) return 0

        // Filtrer ET nettoyer la liste en une seule passe (retourne le count valide)
        val validEpgCount = if (epgEntities.isEmpty()) 0 else {
            var count = 0
            val iterator = epgEntities.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                if (entity == null || !isEpgEntityAllowed(entity)) {
                    iterator.remove() // Suppression directe dans la liste
                } else {
                    count++
                }
            }
            count
        }

        if (validEpgCount == 0) return 0

        // The current value of ThreadUtils.pauseActive goes with the import, and
        // ThreadUtils.release is called after the import returns.
        val transactionRefs = ThreadUtils.pauseActive.get()

        AppUtils.importEpgEntries(
            database,
            epgEntities,
            // Staged while a rebuild of the guide is under way, else straight into epg.
            epgReady,
            transactionRefs
        )
        ThreadUtils.release()

        return validEpgCount
    }

    /**
     * Probes with SELECT 1 on the writable database; any exception, such as one raised by a closed
     * database, yields false.
     */
    fun isDatabaseOpen(): Boolean {
        return try {
            if (this.database == null) {
                return false
            }

            // Vérifier si la base répond aux requêtes
            val db = this.database!!
            val query = "SELECT 1"
            val cursor = db.openHelper.writableDatabase.query(SimpleSQLiteQuery(query, null))
            cursor.close()
            true

        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens the guide source. A custom link must be non-empty. It tries HttpFetch.fetchBody, then
     * HttpFetch.openStream, and if both fail on an https link, it retries once on the link from
     * HttpsFallback.toHttp. Without a custom link the API client is required, and primaryOnly
     * chooses fetchEpgOptimized over fetchEpgPlain. get() blocks until the future completes, and
     * downloadEpg removes any execution wrappers from its exceptions.
     */
    fun openEpgStream(epgLink: String?, isCustomLink: Boolean, primaryOnly: Boolean): InputStream? {
        if (isCustomLink) {
            if (TextUtils.isEmpty(epgLink)) {
                throw IOException("EPG URL vide")
            }

            if (TextUtils.isEmpty(epgLink)) {
                throw IOException("Empty EPG URL")
            }

            var currentLink: String = epgLink!!
            var lastError: IOException? = null
            for (attempt in 0..1) {
                try {
                    return HttpFetch.fetchBody(
                        currentLink,
                        15000,
                        30000,
                        true
                    )
                } catch (h2: IOException) {
                    Log.w("UpdateService", "HTTP/2 EPG stream failed, trying legacy stack for $currentLink", h2)
                    try {
                        return HttpFetch.openStream(
                            currentLink,
                            15000,
                            30000,
                            true
                        )
                    } catch (legacy: IOException) {
                        lastError = legacy
                        // Only the first attempt on an https link may fall back. An unchanged
                        // fallback link or a second failure ends the loop, and the last error is
                        // thrown.
                        val shouldFallback = attempt == 0 && currentLink.lowercase(Locale.ROOT).startsWith("https://")
                        if (!shouldFallback) {
                            break
                        }
                        val fallback = HttpsFallback.toHttp(currentLink)
                        if (TextUtils.equals(fallback, currentLink)) {
                            break
                        }
                        Log.d("UpdateService", "Fallback HTTPS\u2192HTTP pour EPG: $currentLink -> $fallback")
                        currentLink = fallback
                    }
                }
            }

            lastError?.let { throw it }
            return null
        }

        val helper = apiClient ?: throw IOException("Aucune source EPG disponible")
        val primaryXtreamFunction = if (primaryOnly) {
            helper.fetchEpgOptimized()
        } else {
            helper.fetchEpgPlain()
        }
        return primaryXtreamFunction.get() as InputStream?
    }
}
