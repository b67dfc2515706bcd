package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import androidx.media3.exoplayer.audio.g_2
import a5.c_2
import app.net.ApiCredentials
import com.oscar.flix.R
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.workers.UpdateWorker
import helpers.AppCache
import app.ui.CallbackHelper
import app.ui.ImageCacheLoader
import helpers.UpdateTaskRunnable
import o3.b0_2
import o3.c0_2
import o3.e_2
import o3.f0_2
import o3.s_2
import org.xmlpull.v1.XmlPullParser
import p3.r_2
import session.SessionManager2
import update.SyncContext
import update.UpdateOptions
import z3.j
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class UpdateService : Service() {

    val binder = CallbackHelper(this)

    // État de la mise à jour
    var updating = false
    var cancelled2 = false
    var apiClient: ApiCredentials? = null

    val workerPool: ExecutorService =
        Executors.newFixedThreadPool(3)

    val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(2)

    var scheduler: ExecutorService =
        Executors.newSingleThreadExecutor()

    @Volatile
    var database: AppDatabase? = null

    val activeTasks: MutableMap<String, Any> = ConcurrentHashMap<String, Any>()

    @Volatile
    var stopRequested = false
    val cancelled = AtomicBoolean(false)

    val cache = ConcurrentHashMap<String, Any>()

    val contentIndex = ConcurrentHashMap<String, Any>()

    val seriesCache = HashMap<String, Any>()

    val epgCache = HashMap<String, Any>()

    val activeIds = HashSet<String>()

    val processedIds = HashSet<String>()
    val cache2 = HashMap<String, Long?>()

    val loadedSerieIds = HashSet<String>()

    var currentStep: String? = ""
    val listeners: MutableList<Any> = ArrayList<Any>()

    val contentProgress = ConcurrentHashMap<String, Any>()

    var counter = 0

    var userId = -1L
    var playlistId = -1L
    var lastProgressTime = 0L

    var currentPlaylistName = ""

    var partialUpdate = false

    @Volatile
    var allowUpdate = true

    companion object {
        const val defaultMode: Int = 0

        private const val TAG = "UpdateService"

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
            // On failure the parser is moved one event forward so a caller looping on events does
            // not read the same broken element again. The empty string and the counter increment
            // are the only signs of the error.
            return try {
                parser.nextText()
            } catch (e: Exception) {
                encodingIssues.incrementAndGet()
                Log.w(
                    TAG,
                    "⚠️ EPG Parsing - Texte invalide dans <" + tag + ">, contenu ignoré (" + e.message + ")"
                )
                try {
                    parser.next()
                } catch (ignored: Exception) {
                }
                ""
            }
        }

        @JvmStatic
        fun scheduleAutoUpdateWithWorkManager(context: Context, remainderOfDayJob: Boolean) {
            Log.d(TAG, "🚀 scheduleAutoUpdateWithWorkManager appelé")

            val appContext = context.applicationContext
            val prefs: SharedPreferences =
                context.getSharedPreferences("IPTVPrefs", defaultMode)
            var multiEnabled = prefs.getBoolean("auto_update_multi", false)
            // Any exception while scanning the preferences counts as "no playlist enabled", which
            // turns multi mode off just below.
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

            // Keeps "auto_update_multi" in step with the per-playlist "auto_update_multi_enabled_"
            // keys. The per-playlist keys decide, and the global flag is rewritten to match them.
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

            // Both "auto_update" and "auto_update_active_only" must be true. The second defaults
            // to true when it has never been set.
            val activeOnly =
                (prefs.getBoolean("auto_update", false) && prefs.getBoolean(
                    "auto_update_active_only",
                    true
                ))

            Log.d(
                TAG,
                "📋 Auto-update activé: activeOnly=" + activeOnly + ", multi=" + multiEnabled
            )

            // Multi mode returns here. The single "auto_update_work" request is then neither
            // scheduled nor cancelled by this method.
            if (multiEnabled) {
                // Planification multi-playlists sur un thread d'arrière-plan
                Executors.newSingleThreadExecutor()
                    .execute(
                        g_2(
                            9,
                            appContext,
                            remainderOfDayJob
                        )
                    )
                return
            }

            if (activeOnly) {
                val hour = prefs.getInt("auto_update_hour", 4)
                val minute = prefs.getInt("auto_update_minute", 0)

                val now = Calendar.getInstance()
                val scheduledTime = Calendar.getInstance()
                scheduledTime[Calendar.HOUR_OF_DAY] = hour
                scheduledTime[Calendar.MINUTE] = minute
                scheduledTime[Calendar.SECOND] = 0

                // The test uses <=, so a time equal to now also moves to the next day and the
                // delay is never zero. For example, at 22:30 with the default 04:00, the run is
                // set for 04:00 the next day, a delay of 330 minutes.
                if (scheduledTime.timeInMillis <= now.timeInMillis) {
                    scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⚠️ Heure passée, programmation pour demain")
                }

                // This adds to the shift above. A time that has already passed, combined with
                // remainderOfDayJob, ends up two days ahead.
                if (remainderOfDayJob) {
                    scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⏭️ Programmation forcée au lendemain")
                }

                val delayMillis = (scheduledTime.timeInMillis
                        - now.timeInMillis)

                val constraints = e_2(s_2.CONNECTED, false, false, false, false, -1, -1, LinkedHashSet<Any?>().toSet())

                val updateRequest = b0_2(
                    UpdateWorker::class.java,
                    INITIAL_DELAY_HOURS,
                    TimeUnit.HOURS
                )
                    .g(delayMillis, TimeUnit.MILLISECONDS)
                    .e(TimeUnit.SECONDS)
                    .f(constraints)
                    .a("auto_update")
                    .b() as c0_2

                val workManager = r_2.H(context)
                workManager.G(
                    "auto_update_work",
                    1,
                    updateRequest
                )

                val sdf = SimpleDateFormat("HH:mm dd/MM")
                val summary = sdf.format(scheduledTime.time)
                // Integer division drops the remainder. For example, 19,830,000 ms gives 330
                // minutes.
                val delayMinutes = delayMillis / 1000 / 60

                Log.d(
                    TAG,
                    "✅ Mise à jour automatique programmée avec WorkManager pour " + summary + " (délai: " + delayMinutes + " min)"
                )
                Log.d(
                    TAG,
                    "📋 WorkRequest ID: " + updateRequest.a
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
                    val infoCallback = c_2(workManager)
                    workManager.e.a.execute(infoCallback)
                    val info: j<*> = infoCallback.b as j<*>
                    val workInfoList = info.get() as List<f0_2?>?
                    for (workInfoObj in workInfoList!!) {
                        Log.d(TAG, "📋 Work State: " + workInfoObj!!.b)
                        Log.d(
                            TAG,
                            "📋 Work Tags: " + workInfoObj.c
                        )
                        Log.d(
                            TAG,
                            "📋 Work RunAttemptCount: " + workInfoObj.f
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
                // This must use the same work name as the enqueue call above, or it will not reach
                // that request.
                r_2.H(context).F("auto_update_work")
                Log.d(
                    TAG,
                    "❌ Mise à jour automatique annulée"
                )
            }
        }

        /**
         * Valide l'éditeur de préférences et journalise les échecs de persistance.
         *
         * @param editor Instance d'éditeur à consolider synchroniquement.
         */
        @JvmStatic
        fun commitPreferences(editor: SharedPreferences.Editor) {
            try {
                // commit() is synchronous and returns false when the write fails. The failure is
                // logged, not thrown, so callers carry on either way.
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
            obsoleteIds: ArrayList<String>
        ) {
            // An empty list does not mean "nothing to delete". It removes every hash of this
            // content type for the user and playlist.
            if (obsoleteIds.isEmpty()) {
                // Liste vide => suppression de tous les hash pour ce type
                contentHashDao.deleteAllForType(userId, playlistId, contentTypeName)
                return
            }
            var i = 0
            while (i < obsoleteIds.size) {
                val chunkStart = i
                // Chunks hold at most 900 IDs. With 2000 IDs the chunks are 900, 900 and 200, and
                // the total is (2000 + 899) / 900 = 3.
                val chunkEnd = Math.min(i + 900, obsoleteIds.size)
                // subList is a view of obsoleteIds, so the list must not change structurally while
                // this loop runs.
                val subList: MutableList<String> =
                    obsoleteIds.subList(chunkStart, chunkEnd)
                try {
                    // The argument order here (type first) differs from deleteAllForType (type
                    // last).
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
            // Zero and negative durations both print "0 ms". 999 prints "999 ms" and 2500 prints
            // "2.5 s". Locale.US keeps the dot as the decimal separator.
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
            // Null is treated as not a dummy name.
            if (value == null) {
                return false
            }
            val trimmed = value.trim()
            // The match is a case-insensitive substring test, so any name containing "dummy"
            // matches. Locale.ROOT keeps the lowercasing independent of the device language.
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
            // Returns 0 for null or shorter than 14 characters, and for any parse failure, so
            // callers cannot tell a bad timestamp from the epoch.
            if (timestamp == null || timestamp.length < 14) return 0
            try {
                val year = timestamp.substring(0, 4).toInt()
                // Calendar months are zero-based, so "01" becomes 0.
                val month = timestamp.substring(4, 6).toInt() - 1
                val day = timestamp.substring(6, 8).toInt()
                val hour = timestamp.substring(8, 10).toInt()
                val minute = timestamp.substring(10, 12).toInt()
                val second = timestamp.substring(12, 14).toInt()

                val calendar = Calendar.getInstance()
                calendar.set(year, month, day, hour, minute, second)
                // Calendar.getInstance() carries the current milliseconds, which would otherwise
                // leak into the result.
                calendar.set(Calendar.MILLISECOND, 0)

                // The offset is read from index 15 onward, so one separator character is expected
                // at index 14 after the 14 date digits.
                if (timestamp.length > 15) {
                    val tz = timestamp.substring(15).trim { it <= ' ' }
                    if (tz.startsWith("+") || tz.startsWith("-")) {
                        val sign =
                            if (tz.startsWith("-")) -1 else 1
                        val tzHours = tz.substring(1, 3).toInt()
                        // A suffix "+0130" gives 1 hour 30 minutes, so offsetMs = 5,400,000 and
                        // that much is subtracted. "+01" alone counts as 0 minutes. A 4-character
                        // suffix like "+013" throws in substring and the whole timestamp returns
                        // 0.
                        val tzMinutes =
                            if (tz.length > 3) tz.substring(3, 5).toInt() else 0
                        val offsetMs = sign * (tzHours * 60 + tzMinutes) * 60 * 1000
                        calendar.add(Calendar.MILLISECOND, -offsetMs)
                    }
                }

                return calendar.timeInMillis
            } catch (e: Exception) {
                return 0
            }
        }
    }

    fun importPlaylist(): Boolean {
        this.userId = SessionManager2.getInstance(this.applicationContext).getUserId()
        this.playlistId = SessionManager2.getInstance(this.applicationContext).getPlaylistId()
        // -1 is the value checked here for a missing user or playlist in the session.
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
        // An automatic update forces all four content types on, whatever the manual preferences
        // say.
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
        val opts =
            UpdateOptions(updateFilms, updateSeries, updateChannels)
        // This one-element array is handed to ImageCacheLoader and read back after syncPlaylist. A
        // false value in it ends the import even when the sync itself returned true.
        val speedProbe = booleanArrayOf(true)
        val targetLastId = ImageCacheLoader(this, speedProbe, false, 13)
        if (!sync.syncPlaylist(oserverUrl, opts, targetLastId)) {
            return false
        } else {
            trustworthy = speedProbe[0]
        }
        if (trustworthy == false) {
            return false
        }
        // EPG mis à jour en dernier
        if (updateEpg && shouldContinueUpdate2()) {
            trustworthy = updateEpgOptimized()
        }
        return trustworthy
    }

    var itemCount = -1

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

            // Types 0, 1 and 2 select films, series and channels. The EPG task is built without
            // lastUpdateTime.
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
                // With no tasks the latch was created with a count of 1, so it is released here
                // and the await returns at once.
                latch.countDown()
            }

            // Attendre la fin de toutes les tâches avec un timeout de 30 minutes
            var finished: Boolean
            try {
                finished = latch.await(30, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                // Cela arrive souvent lors de l'arrêt du service
                Log.w(
                    TAG,
                    "CountDownLatch interrompu, mais on continue (normal lors de l'arrêt du service)"
                )
                // An interrupt is handled like a timeout, so the run counts as failed.
                finished = false
            }

            // Vider le cache applicatif seulement en cas de succès complet
            if (allOk.get() && finished) {
                // The application cache is cleared only when every task reported success within
                // the time limit. clearCaches below runs in every case.
                AppCache.clearAll()
            }

            // Vider les caches
            clearCaches()

            // Analyser les résultats
            val resultSuccess: Boolean
            var message: String

            // No tasks, or full success, count as success. Finishing with a failed task still
            // counts as success with warnings. Only a timeout or an interrupt counts as failure.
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

            // last_update_time moves forward only on success. After a failure, the next run passes
            // the older timestamp to its tasks again.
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
                // If completeUpdate itself throws, the fallback below still resets updating and
                // "is_updating", so the update state is not left set.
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

}
