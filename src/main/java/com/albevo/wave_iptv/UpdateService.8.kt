package com.albevo.wave_iptv

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import app.net.ApiCredentials
import app.ui.CallbackHelper
import app.ui.ServiceStopTask
import app.ui.UiTaskRunner
import app.util.AppUtils
import app.util.HttpFetch
import app.util.HttpsFallback
import app.util.LocaleHelper
import app.util.ThreadUtils
import com.albevo.wave_iptv.dao.ContentHashDao
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class UpdateService : Service() {
    @JvmField
    @Volatile
    var database: AppDatabase? = null
    @JvmField
    var apiClient: ApiCredentials? = null
    @JvmField
    val binder = CallbackHelper(this)

    @JvmField
    var updating = false

    @JvmField
    var cancelled2 = false

    @JvmField
    val workerPool = Executors.newFixedThreadPool(3)
    @JvmField
    val backgroundExecutor = Executors.newFixedThreadPool(2)

    @JvmField
    var scheduler: java.util.concurrent.ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val activeIds = HashSet<String>()
    @JvmField
    val activeTasks = java.util.concurrent.ConcurrentHashMap<String, Any>()

    // Flag d'arrêt d'urgence
    @JvmField
    @Volatile var stopRequested = false

    @JvmField
    val cache = java.util.concurrent.ConcurrentHashMap<String, Any>()
    @JvmField
    val contentIndex = java.util.concurrent.ConcurrentHashMap<String, Any>()
    @JvmField
    val epgCache = HashMap<String, Any>()

    @JvmField
    val cache2 = HashMap<String, Any>()

    @JvmField
    var currentStep: String? = null
    @JvmField
    var counter = 0
    @JvmField
    var playlistId: Long = 0
    @JvmField
    var currentPlaylistName: String? = null
    @JvmField
    var itemCount = 0

    @JvmField
    var followupSuppressed = false

    @JvmField
    @Volatile
    var epgImportFlag = false

    @JvmField
    val cancelled = java.util.concurrent.atomic.AtomicBoolean()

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
                        val powerManager = context.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager?
                        wakeLock = powerManager?.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "IPTV:UpdateWakeLock"
                        )?.apply {
                            setReferenceCounted(false)
                        }
                    }

                    wakeLock?.let { lock ->
                        if (!lock.isHeld) {
                            // Timeout de 30 minutes pour la mise à jour automatique
                            lock.acquire(30 * 60 * 1000L)
                            Log.d(TAG, "WakeLock acquis pour 30 minutes")
                        }
                    }

                    val serviceIntent = android.content.Intent(context, UpdateService::class.java)
                    serviceIntent.action = "START_AUTO_UPDATE"
                    context.startService(serviceIntent)

                    // Reprogrammer avec WorkManager pour demain
                    scheduleTomorrowUpdate(context)

                } catch (e: Exception) {
                    releaseWakeLock()
                }
            }
        }

        private fun scheduleTomorrowUpdate(context: Context) {
            try {
                // Utiliser WorkManager pour programmer la prochaine mise à jour
                UpdateService.scheduleAutoUpdateWithWorkManager(context, forceReschedule = false)
                Log.d(TAG, "\u2705 Prochaine mise à jour RE-programmée avec WorkManager")
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Erreur lors de la reprogrammation avec WorkManager", e)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = this.binder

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
            scheduler = Executors.newSingleThreadExecutor()

            // --- restaurer les préférences existantes ---
            val sharedPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            if (!sharedPrefs.contains("update_films")) {
                val editor = sharedPrefs.edit()
                editor.putBoolean("update_films", true)
                editor.putBoolean("update_series", true)
                editor.putBoolean("update_channels", true)
                editor.putBoolean("update_epg", true)
                saveEditor(editor)
            }
            updating = sharedPrefs.getBoolean("is_updating", false)
            currentStep = sharedPrefs.getString("last_update_status", "")
            counter = sharedPrefs.getInt("last_update_progress", 0)

            // Vérifier si la mise à jour automatique est activée et programmer avec WorkManager
            val autoUpdateEnabled = sharedPrefs.getBoolean("auto_update", false)
            if (autoUpdateEnabled) {
                scheduleAutoUpdateWithWorkManager(this, forceReschedule = false)
                Log.d("UpdateService", "Mise à jour automatique programmée avec WorkManager")
            }
        } catch (e: Exception) {
            // Erreur silencieuse
        }
    }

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
                synchronized(AppDatabase::class.java) {
                    Log.d("AppDatabase", "Libération de l'instance de service (sans fermeture)")
                }
                // Marquer la base comme non utilisée par le service
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("db_in_use_by_service", false)
                saveEditor(editor)
            }
            database = null
        } else {
            Log.d("UpdateService", "Mise à jour automatique en cours - Base de données et ressources conservées")
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action

            if ("START_AUTO_UPDATE" == action) {
                // Maintenir une notification visible pour conserver le service au premier plan
                showNotification(getString(com.oscar.flix.R.string.update_notification_auto_progress), false)

                // Marquer qu'une mise à jour automatique est en cours
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("is_auto_update_in_progress", true)
                saveEditor(editor)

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
                editor.putBoolean("is_auto_update_in_progress", false)
                Log.d("UpdateService", "\ud83d\udc64 Démarrage d'une mise à jour MANUELLE - respecter les choix utilisateur")

                // Sauvegarder les options depuis l'intent dans les préférences
                editor.putBoolean("update_films", intent.getBooleanExtra("update_films", true))
                editor.putBoolean("update_series", intent.getBooleanExtra("update_series", true))
                editor.putBoolean("update_channels", intent.getBooleanExtra("update_channels", true))
                editor.putBoolean("update_epg", intent.getBooleanExtra("update_epg", true))
                editor.putBoolean("keep_favorites", intent.getBooleanExtra("keep_favorites", true))
                saveEditor(editor)
                Log.d("UpdateService", "onStartCommand: Options de mise à jour sauvegardées depuis l'intent.")

                // Programmer avec WorkManager la prochaine mise à jour automatique
                scheduleAutoUpdateWithWorkManager(applicationContext, forceReschedule = true)

                // Lancer la mise à jour avec le scheduler
                scheduler.execute(ServiceStopTask(this, 1))

            } else if ("com.albevo.wave_iptv.STOP_UPDATE" == action) {
                Log.d("UpdateService", "onStartCommand: Reçu une demande d'arrêt de mise à jour.")
                cancelUpdate()
            } else if ("com.albevo.wave_iptv.ACTION_PREPARE_BIND" == action) {
                Log.d("UpdateService", "onStartCommand: Préparation au rattachement - forcer startForeground")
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
        if (updating) {
            // Marquer que la mise à jour a été interrompue
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", currentStep)
            editor.putInt("last_update_progress", counter)
            saveEditor(editor)
        } else {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", false)
            saveEditor(editor)

            // Notifier l'UI que le service n'est plus actif
            broadcastStatus(0, "")
        }

        super.onTaskRemoved(rootIntent)
    }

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

    fun loadFilmsFallback(
        existingMap: HashMap<String, Any>,
        contentMap: Map<String, Any?>,
        mutableExistingMap: HashMap<String, Any>,
        allStreamIds: HashSet<String>,
        batchEpgRefs: HashSet<String>,
        categoryIds: HashSet<String>,
        seriesBuffer: ArrayList<Any>,
        channelsBuffer: ArrayList<Any>,
        epgBuffer: ArrayList<Any>,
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
            val jSONArray = get as JSONArray?
            if (jSONArray == null) {
                Log.e("UpdateService", "[Films] Fallback get_vod_streams a retourné null")
                return false
            }
            val totalItems = jSONArray.length()
            val filmBuffer = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize2, 1000)))

            // Parsing Xtream API par lots de batchSize2 éléments
            for (m in 0 until totalItems) {
                if (!shouldContinueUpdate2()) return false
                filmBuffer.add(jSONArray.getJSONObject(m))
                if (filmBuffer.size >= batchSize2) {
                    if (!importFilms(
                            filmBuffer,
                            existingMap,
                            contentMap as Map<String, Any>,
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
                    contentMap as Map<String, Any>,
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
            broadcastProgress(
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

    fun loadSeriesFallback(
        existingMap: HashMap<String, Any>,
        contentMap: Map<String, Any?>,
        mutableExistingMap: HashMap<String, Any>,
        allStreamIds: HashSet<String>,
        batchEpgRefs: HashSet<String>,
        categoryIds: HashSet<String>,
        seriesBuffer: ArrayList<Any>,
        channelsBuffer: ArrayList<Any>,
        epgBuffer: ArrayList<Any>,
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
            val jSONArray = get as JSONArray?
            if (jSONArray == null) {
                Log.e("UpdateService", "[Séries] Fallback get_series a retourné null")
                return false
            }
            val totalItems = jSONArray.length()
            val seriesListBuffer = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize2, 1000)))

            for (m in 0 until totalItems) {
                if (!shouldContinueUpdate2()) return false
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
            broadcastProgress(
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
        if (!shouldContinueUpdate2()) return 0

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

        val transactionRefs = ThreadUtils.flag.get()

        AppUtils.importEpgEntries(
            database,
            epgEntities,
            epgImportFlag,
            transactionRefs
        )
        ThreadUtils.reset()

        return validEpgCount
    }

    fun isDatabaseOpen(): Boolean {
        return try {
            if (this.database == null) {
                return false
            }

            // Vérifier si la base répond aux requêtes
            val db = this.database!!
            val query = "SELECT 1"
            val cursor = db.i().writableDatabase.L(rc.a_2(query, null))
            true

        } catch (e: Exception) {
            false
        }
    }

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
