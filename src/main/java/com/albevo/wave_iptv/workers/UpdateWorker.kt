/*
 * Runs a background update of one playlist's content and EPG data as a WorkManager worker. doWork
 * picks the target user and playlist from the input data, falling back to the active session. It
 * takes the global AUTO update lock; if the lock is busy it queues a retry instead. It then
 * switches the session to the target while it runs, and rebuilds an EpgUpdater engine that drives
 * each stage. Content stages run in a chain inside one worker, and EPG is then handed to a
 * separate follow-up worker queued under a unique name for each playlist. Progress, status and
 * retry counters live in SharedPreferences so that other runs and the UI can read them. onStopped
 * can run on a different thread while doWork is still working, which is why the fields shared by
 * both are volatile or atomic.
 */
package com.albevo.wave_iptv.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.MainActivity
import com.albevo.wave_iptv.UpdateService

import engine.EpgUpdater

import model.UpdateOptions
import model.UpdateType

import app.session.SessionManager2

import app.util.AppUtils
import app.util.HttpFetch
import app.util.HttpsFallback
import util.UpdateLock
import util.UpdateOwner

import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance runs one request. The fields below carry state from doWork to onStopped and to the
 * private helpers, so each run must reset them before use.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * The Wi-Fi and wake locks are taken at the start of the inner try in doWork. releaseLocks
     * frees them from the finally block and from onStopped, and sets them to null so that a second
     * release does nothing.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Handed to engine.runStage only for the EPG stage, so the engine can notice a stop. doWork
     * clears it at start, and runEpgPipeline copies stopRequested into it just before the stage.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Written by onStopped, possibly from another thread, and read by runEpgPipeline. Volatile
     * makes the write visible without locking.
     */
    @Volatile private var stopRequested: Boolean = false
    
    // ✅ STOCKER LE WORKER ID EPG POUR PERMETTRE LE RELEASE DU LOCK
    @Volatile private var engineWorkerId: String? = null

    /**
     * The type being processed in the current run, or null between runs. onStopped reads it to
     * choose between an EPG follow-up and a content follow-up.
     */
    @Volatile
    private var currentType: UpdateType? = null
    /**
     * -1 means unresolved. Together with playlistId it forms the unique work names and the input
     * data of retries and follow-ups.
     */
    private var userId: Long = -1L
    private var playlistId: Long = -1L
    /**
     * Replaced more than once during doWork. Each replacement first calls finish() on the previous
     * instance.
     */
    private var engine: EpgUpdater? = null

    /**
     * Cleanup when WorkManager stops the run. It releases the engine's EPG lock and writes a
     * cancelled status. It also drops the device locks and the active flag, schedules a resume
     * unless suppressed, and finally releases the global AUTO lock.
     */
    override fun onStopped() {
        Log.w(LOG_TAG_WORKER, "🛑 Worker onStopped() appelé - nettoyage en cours...")
        stopRequested = true
        cancelled.set(true)
        
        // ✅ RELEASE DU LOCK EPG ENCORE DÉTENU
        val workerIdBeforeStop = engineWorkerId
        // Tries the engine's live worker id first, then the id captured after the EPG stage. If
        // neither exists, no EPG lock is released.
        engine?.let { eng ->
            val eid = eng.workerId()
            if (eid != null) {
                Log.w(LOG_TAG_WORKER, "🔓 Release EPG lock sur annulation: ${eid.substring(0, 8)}")
                eng.releaseLock(eid)
            } else if (workerIdBeforeStop != null) {
                // ✅ Tenter de releaser avec le workerId capturé pendant l'EPG
                Log.w(LOG_TAG_WORKER, "🔓 Tentative release EPG lock avec workerId capturé: ${workerIdBeforeStop.substring(0, 8)}")
                eng.releaseLock(workerIdBeforeStop)
            }
        }
        // Cleared so that a later stop on this instance does not release the same lock again.
        engineWorkerId = null
        
        // The status and cancel time are written asynchronously with apply(), for readers of
        // IPTVPrefs such as the UI.
        val cancelPrefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        cancelPrefs.edit()
            .putString("last_update_status", "Mise à jour annulée")
            .putLong("last_cancel_time", System.currentTimeMillis())
            .apply()
        AppUtils.setAutoWorkerActive(applicationContext, false)
        releaseLocks()
        // When suppress_followup is set, a manual run is taking over, so no resume is queued. The
        // same flag makes doWork skip entirely.
        val suppressed = applicationContext?.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
            ?.getBoolean("suppress_followup", false) ?: false
        if (suppressed) {
            Log.i(LOG_TAG_WORKER, "⏸️ Pas de follow-up: annulation manuelle detectée.")
        } else {
            // A resume is queued only if the engine still reports an unfinished update. REPLACE
            // swaps out any pending follow-up for this playlist, and the delay of 10 seconds lets
            // the stop settle first. If currentType is null, the engine's type decides the scope.
            engine?.takeIf { it.isRunning() }?.let { eng ->
                val type = currentType ?: eng.currentType()
                if (type == UpdateType.EPG) {
                    scheduleFollowUp(type, UpdateServiceConstants.SCOPE_EPG, 10L, "reprise EPG après interruption", ExistingWorkPolicy.REPLACE)
                } else {
                    scheduleFollowUp(type, UpdateServiceConstants.SCOPE_CONTENT, 10L, "reprise contenu après interruption", ExistingWorkPolicy.REPLACE)
                }
            }
        }
        // Both run after the follow-up decision, because scheduleFollowUp checks
        // engine.isRunning() and finishing the engine first could change that answer.
        engine?.finish()
        UpdateLock.release(UpdateOwner.AUTO)
        Log.w(LOG_TAG_WORKER, "🛑 Worker cleanup terminé")
    }

    /**
     * Main entry. It ends in success (done, skipped, requeued or given up), retry (WorkManager
     * backoff) or a follow-up request plus success. Two nested finally blocks restore the session
     * and release locks on every return inside them.
     */
    override fun doWork(): Result {
        // Resets the per-run flags so that a stop recorded earlier does not reach this run's EPG
        // stage.
        cancelled.set(false)
        currentType = null
        stopRequested = false
        val sessionManager = SessionManager2.from(applicationContext)
        val previousActiveUserId = sessionManager.getUserId()
        val previousActivePlaylistId = sessionManager.getPlaylistId()
        // The ids come from keyValueMap and must be Long values. A missing or differently typed
        // entry falls back to the session. Example: input with playlist_id=42 and no user_id takes
        // userId from the session; that value is replaced from the database only if it is not
        // positive.
        userId = (inputData.keyValueMap["user_id"] as? Long)
            ?: previousActiveUserId
        playlistId = (inputData.keyValueMap["playlist_id"] as? Long)
            ?: previousActivePlaylistId
        Log.i(LOG_TAG_WORKER, "🎯 Cible update: userId=$userId, playlistId=$playlistId")
        // A manual run in progress suppresses this worker. It asks UpdateService to reschedule the
        // auto update and returns success, so no WorkManager retry is counted.
        val suppressed = applicationContext?.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
            ?.getBoolean("suppress_followup", false) ?: false
        if (suppressed) {
            Log.i(LOG_TAG_WORKER, "🙅 Auto-update supprimée: exécution manuelle en cours, Worker ignoré.")
            UpdateService.scheduleAutoUpdateWithWorkManager(applicationContext, true)
            return Result.success()
        }
        // The global lock allows one updater at a time. Failing to get it is not an error: a copy
        // of this request is queued 300 s later and this run succeeds.
        val lockOwner = UpdateOwner.AUTO
        if (!UpdateLock.tryAcquire(lockOwner)) {
            val holder = UpdateLock.holder.get()
            Log.w(LOG_TAG_WORKER, "Another update is already running ($holder), scheduling retry.")
            val lockReason = "lock détenu par $holder"
            
            // The retry carries the follow-up flag, scope and forced type forward, so it resumes
            // the same stage rather than starting over.
            val workerData = inputData.keyValueMap
            val isFollowUp = (workerData["is_follow_up"] as? Boolean) ?: false
            val workScope = inputData.getString("work_scope")
            val forcedContentType = inputData.getString("forced_content_type")
            
            val inputDataMap = mutableMapOf<String, Any?>()
            inputDataMap["is_follow_up"] = isFollowUp
            inputDataMap["playlist_id"] = playlistId
            inputDataMap["user_id"] = userId
            workScope?.let { inputDataMap["work_scope"] = it }
            forcedContentType?.let { inputDataMap["forced_content_type"] = it }

            val retryWork = OneTimeWorkRequestBuilder<UpdateWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(300L, TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    30L,
                    TimeUnit.SECONDS
                )
                .setInputData(Data.Builder().putAll(inputDataMap).build())
                .addTag("auto_update_lock_retry")
                .build()
            // Example: playlistId 42 gives "auto_update_lock_retry_42". Ids of 0 or below share
            // the generic name. Because REPLACE is used, repeated contention leaves only one
            // pending retry per name.
            val lockBasedName = if (playlistId > 0) {
                "auto_update_lock_retry_${playlistId}"
            } else {
                "auto_update_lock_retry"
            }
            WorkManager.getInstance(applicationContext)
                .enqueueUniqueWork(
                    lockBasedName,
                    ExistingWorkPolicy.REPLACE,
                    retryWork
                )
            Log.i(LOG_TAG_WORKER, "⏳ Lock occupé - nouvelle tentative planifiée dans 300s ($lockReason)")
            return Result.success()
        }

        // Set once the lock is held. It is cleared in the inner finally, in the early exit when
        // retries are exhausted, and in onStopped.
        AppUtils.setAutoWorkerActive(applicationContext, true)
        val contentText = applicationContext.getString(R.string.update_notification_auto_progress)
        // Foreground start is best effort: if it throws, the run goes on as a plain background
        // worker.
        try {
            val info = createForegroundInfo(contentText)
            setForegroundAsync(info)
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "Impossible de démarrer le Worker en foreground", e)
        }
        // Only a playlist id is known, so the user is taken from the playlist's owner. If the
        // lookup fails or finds nothing, userId stays as it was.
        if (playlistId > 0 && userId <= 0) {
            try {
                val db = AppDatabase.getInstance(applicationContext)
                if (db != null) {
                    val playlist = db.playlistDao().getPlaylistById(playlistId)
                    if (playlist != null) {
                        userId = playlist.userOwnerId
                    }
                }
            } catch (e: Exception) {
                Log.w(LOG_TAG_WORKER, "Impossible de résoudre l'utilisateur pour la playlist $playlistId", e)
            }
        }
        // Switches the session only when both ids are positive and differ from the active ones.
        // This way normalizePlaylistUrls and markAllTypesCompleted, which read the session, act on
        // the target playlist. The outer finally puts the previous ids back.
        val hasScopeOverride = userId > 0 && playlistId > 0 &&
            (previousActiveUserId != userId || previousActivePlaylistId != playlistId)
        if (hasScopeOverride) {
            sessionManager.setUserId(userId)
            sessionManager.setPlaylistId(playlistId)
        }
        // This first engine serves checkPreconditions. Another one is built after URL
        // normalization, before any stage runs.
        engine?.finish()
        engine = EpgUpdater(applicationContext)
        try {
            // An unknown forced_content_type name is logged and treated as if none was given,
            // rather than failing the run.
            val isFollowUp = (inputData.keyValueMap["is_follow_up"] as? Boolean) ?: false
            val forcedTypeString = inputData.getString("forced_content_type")
            val forcedType = forcedTypeString?.let {
                try {
                    UpdateType.valueOf(it)
                } catch (ex: IllegalArgumentException) {
                    Log.w(LOG_TAG_WORKER, "⚠️ Type forcé invalide reçu: $it", ex)
                    null
                }
            }
            // Any value other than the EPG scope, including a missing one, falls back to the
            // content scope.
            val workerScopeName = inputData.getString("work_scope")
            var scope = if (!workerScopeName.isNullOrEmpty()) {
                when (workerScopeName) {
                    UpdateServiceConstants.SCOPE_EPG -> UpdateServiceConstants.SCOPE_EPG
                    UpdateServiceConstants.SCOPE_CONTENT -> UpdateServiceConstants.SCOPE_CONTENT
                    else -> UpdateServiceConstants.SCOPE_CONTENT
                }
            } else UpdateServiceConstants.SCOPE_CONTENT
            // ✅ RÈGLE STRICTE : type=EPG → scope EPG TOUJOURS
            if (forcedType == UpdateType.EPG) {
                scope = UpdateServiceConstants.SCOPE_EPG
            }
            
            // Debug: Afficher les tags du Worker et son contexte
            Log.d(LOG_TAG_WORKER, "📛 Tags Worker: ${tags}, followUp=$isFollowUp, scope=$scope${forcedType?.let { ", forcedType=${it.name}" } ?: ""}")
            
            // A follow-up keeps the existing engine state and EPG retry counter. A fresh content
            // run clears a stale "running" state and cancels any pending follow-up. Every fresh
            // run resets the EPG retry counter.
            if (isFollowUp) {
                Log.d(LOG_TAG_WORKER, "🔁 Worker identifié comme reprise planifiée (follow-up)")
            } else {
                // Nouvelle mise à jour : réinitialisation UNIQUEMENT pour le Worker Contenu
                Log.d(LOG_TAG_WORKER, "🆕 Worker identifié comme lancement (auto/manuelle)")
                if (scope == UpdateServiceConstants.SCOPE_CONTENT) {
                    val engineSnapshot = engine
                    if (engineSnapshot?.isRunning() == true) {
                        Log.w(LOG_TAG_WORKER, "⚠️ Mise à jour précédente toujours marquée active - réinitialisation forcée")
                        cancelFollowUp()
                        engineSnapshot.clearState()
                    }
                }
                // Toujours réinitialiser le compteur EPG sur une nouvelle exécution
                clearEpgRetryCount()
            }
            val startTime = System.currentTimeMillis()

            // runAttemptCount counts the earlier attempts of this same request, so it grows only
            // through Result.retry().
            val attemptCount = runAttemptCount
            if (attemptCount > 0) {
                Log.d(LOG_TAG_WORKER, "🔁 Tentative $attemptCount / 120")
            }
            // This return comes before the inner try, so that try's finally does not run here. The
            // active flag and the lock are therefore released by hand; the outer finally still
            // restores the session.
            if (attemptCount > 120) {
                Log.e(LOG_TAG_WORKER, "❌ Limite de retries dépassée ($attemptCount > 120)")
                recordError("Limite de retries atteinte")
                cancelFollowUp()
                AppUtils.setAutoWorkerActive(applicationContext, false)
                UpdateLock.release(lockOwner)
                return Result.success()
            }

            Log.i(LOG_TAG_WORKER, "🚀 Worker optimisé démarré - CHUNKING PAR TYPE")
            Log.i(LOG_TAG_WORKER, "⏰ Heure: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(Date())}")
            Log.i(LOG_TAG_WORKER, "🆔 Worker ID: ${id}")
            Log.i(LOG_TAG_WORKER, "⏱️ Timeout par type: 3600s")

            // The device locks are taken before any check, so every return below leaves through
            // the finally that frees them.
            try {
                wifiLock = acquireWifiLock()
                wakeLock = acquireWakeLock()
                // Fails when the engine reports a target user or playlist of exactly -1. Returning
                // retry lets WorkManager back off and try again.
                if (!checkPreconditions()) {
                    Log.w(LOG_TAG_WORKER, "⚠️ Préconditions non remplies")
                    return Result.retry()
                }
                // The network is checked before any database or HTTP work, and the retry status is
                // recorded with no type.
                if (!isNetworkUsable()) {
                    Log.w(LOG_TAG_WORKER, "📡 Réseau indisponible ou non validé - tentative différée")
                    recordNetworkRetry(null)
                    return Result.retry()
                }
                // HTTPS URLs of the session playlist that do not answer may be switched to HTTP
                // before the engine is rebuilt and prepared, so the new engine works from the
                // stored URLs.
                normalizePlaylistUrls()
                engine?.finish()
                engine = EpgUpdater(applicationContext)
                engine?.prepare()
                // Utiliser le type forcé s'il est fourni, sinon celui du moteur
                val currentType = if (forcedType != null) {
                    engine?.setForcedType(forcedType)
                    forcedType
                } else {
                    engine?.currentType()!!
                }
                // ✅ SÉCURITÉ : si scope EPG mais type actif n'est pas EPG, forcer le type EPG
                val actualType = if (scope == UpdateServiceConstants.SCOPE_EPG && currentType != UpdateType.EPG) {
                    Log.w(LOG_TAG_WORKER, "📌 Worker EPG reçu mais type courant=$currentType - forçage EPG")
                    engine?.setForcedType(UpdateType.EPG)
                    UpdateType.EPG
                } else currentType
                this.currentType = actualType
                Log.i(LOG_TAG_WORKER, "📋 Type actuel à traiter: ${actualType.label.uppercase(Locale.getDefault())}")
                // keep_favorites defaults to true. All four include flags are always true here, so
                // the includeEpg=false branches in the pipelines are not reached from this call
                // site.
                val prefs = engine!!.context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                val keepFavorites = prefs.getBoolean("keep_favorites", true)
                val options = UpdateOptions(
                    includeFilms = true,
                    includeSeries = true,
                    includeChannels = true,
                    includeEpg = true,
                    keepFavorites = keepFavorites
                )
                Log.d(LOG_TAG_WORKER, "⚙️ Options: films=${options.includeFilms}, series=${options.includeSeries}, channels=${options.includeChannels}, epg=${options.includeEpg}")
                // The network is checked again after preparation. This time the retry status names
                // the resolved type.
                if (!isNetworkUsable()) {
                    Log.w(LOG_TAG_WORKER, "📡 Réseau perdu pendant la préparation - nouvelle tentative ultérieure")
                    recordNetworkRetry(actualType)
                    return Result.retry()
                }
                // The scope decides the pipeline. An EPG-scope worker never runs content stages,
                // and the content pipeline stops before EPG and hands it off.
                return if (scope == UpdateServiceConstants.SCOPE_EPG) {
                    runEpgPipeline(options)
                } else {
                    runContentPipeline(actualType, options)
                }

            } catch (e: Exception) {
                Log.e(LOG_TAG_WORKER, "💥 Erreur critique Worker", e)
                recordError(e.message)
                return Result.retry()
            } finally {
                releaseLocks()
                engine?.finish()
                // Outside the try block, so this clears the field, not the local val. An onStopped
                // after completion therefore sees no active type.
                currentType = null
                AppUtils.setAutoWorkerActive(applicationContext, false)
                UpdateLock.release(lockOwner)
            }
        } finally {
            if (hasScopeOverride) {
                sessionManager.setUserId(previousActiveUserId)
                sessionManager.setPlaylistId(previousActivePlaylistId)
            }
        }
    }

    /**
     * A partial wake lock keeps the CPU on during the update. It is not reference counted, so one
     * release frees it. The timeout of 120 minutes lets it expire even if it is never released.
     * Returns null when the service is missing or the call throws.
     */
    private fun acquireWakeLock(): PowerManager.WakeLock? {
        return try {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.let {
                val lock = it.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "WaveIPTV:UpdateWakeLock"
                ).apply {
                    setReferenceCounted(false)
                    acquire(WAKE_LOCK_TIMEOUT_MS)
                }
                Log.d(LOG_TAG_WORKER, "🔒 WakeLock acquis (${WAKE_LOCK_TIMEOUT_MS / 60000L} min)")
                lock
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "⚠️ Impossible d'acquérir le WakeLock", e)
            null
        }
    }

    /**
     * A high-performance Wi-Fi lock with no timeout, not reference counted. It stays held until
     * releaseLocks. Returns null on a missing service or an exception.
     */
    private fun acquireWifiLock(): WifiManager.WifiLock? {
        return try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.let {
                val lock = it.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "WaveIPTV:UpdateWifiLock"
                ).apply {
                    setReferenceCounted(false)
                    acquire()
                }
                Log.d(LOG_TAG_WORKER, "🔒 WifiLock acquis")
                lock
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "⚠️ Impossible d'acquérir le WifiLock", e)
            null
        }
    }

    /**
     * Each lock is released only while isHeld is true, so a wake lock whose timeout already
     * expired is skipped. Release errors are logged and do not stop the other lock from being
     * freed.
     */
    private fun releaseLocks() {
        wifiLock?.let { lock ->
            if (lock.isHeld) {
                try {
                    lock.release()
                    Log.d(LOG_TAG_WORKER, "🔓 WifiLock relâché")
                } catch (e: Exception) {
                    Log.w(LOG_TAG_WORKER, "⚠️ Erreur lors du release WifiLock", e)
                }
            }
        }
        wifiLock = null

        wakeLock?.let { lock ->
            if (lock.isHeld) {
                try {
                    lock.release()
                    Log.d(LOG_TAG_WORKER, "🔓 WakeLock relâché")
                } catch (e: Exception) {
                    Log.w(LOG_TAG_WORKER, "⚠️ Erreur lors du release WakeLock", e)
                }
            }
        }
        wakeLock = null
    }

    /**
     * Passes unless the engine's target user or target playlist is exactly -1; values such as 0
     * pass. An engine already running counts as a normal resume, not a conflict.
     */
    private fun checkPreconditions(): Boolean {
        val eng = engine!!
        val targetUser = eng.getTargetUserId()
        val targetPlaylist = eng.getTargetPlaylistId()
        val hasTarget = targetUser != -1L && targetPlaylist != -1L

        return if (hasTarget) {
            Log.i(
                "UpdateEngine",
                "✅ Préconditions OK (scopées worker) - userId=$targetUser, playlistId=$targetPlaylist"
            )
            if (eng.isRunning()) {
                Log.d(LOG_TAG_WORKER, "ℹ️ Mise à jour déjà en cours - reprise normale")
            }
            true
        } else {
            Log.w("UpdateEngine", "❌ Aucun utilisateur/playlist ciblé pour cette mise à jour - userId=$targetUser, playlistId=$targetPlaylist")
            Log.w(LOG_TAG_WORKER, "❌ Échec préconditions UpdateEngine")
            false
        }
    }

    /**
     * Usable means the active network has the internet capability and is either validated or not
     * marked as a captive portal. Example: an unvalidated network behind a captive portal gives
     * false; an unvalidated network with no captive flag gives true.
     */
    private fun isNetworkUsable(): Boolean {
        val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false

        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val prefersCaptive = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

        return hasInternet && (hasValidated || !prefersCaptive)
    }

    /**
     * Queues the next worker for this playlist. It does nothing if the engine no longer reports a
     * running update. onStopped passes REPLACE; the pipelines pass APPEND_OR_REPLACE, which chains
     * the new request after pending work of the same name instead of dropping it.
     */
    private fun scheduleFollowUp(
        type: UpdateType?,
        scope: String = UpdateServiceConstants.SCOPE_CONTENT,
        delaySeconds: Long,
        reason: String,
        policy: ExistingWorkPolicy
    ) {
        if (engine?.isRunning() != true) {
            Log.w(LOG_TAG_WORKER, "⏭️ Skip planification: mise à jour déjà terminée ou annulée")
            return
        }

        // followType is used only for the log label. The input data gets forced_content_type only
        // when a type was passed in.
        val followType = type ?: engine!!.currentType()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val backoffPolicy = BackoffPolicy.LINEAR

        // Carries the same ids into the next run, so it targets this playlist even if the session
        // changes in between.
        val inputDataMap = mutableMapOf<String, Any>(
            "is_follow_up" to true,
            "work_scope" to scope,
            "playlist_id" to playlistId,
            "user_id" to userId
        )
        type?.let { inputDataMap["forced_content_type"] = it.name }
        
        val request = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setConstraints(constraints)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(
                backoffPolicy,
                30L,
                TimeUnit.SECONDS
            )
            .setInputData(Data.Builder().putAll(inputDataMap).build())
            .addTag("auto_update_followup")
            .addTag("playlist_${playlistId}")
            .build()

        // Uses the same naming rule as cancelFollowUp, so cancellation reaches exactly the work
        // queued here. Example: playlist 42 gives "auto_update_followup_42".
        val followupBasedName = if (playlistId > 0) {
            "auto_update_followup_${playlistId}"
        } else {
            "auto_update_followup"
        }
        
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(
                followupBasedName,
                policy,
                request
            )

        val label = followType.label.uppercase(Locale.getDefault())
        Log.i(
            LOG_TAG_WORKER,
            "⏭️ Planification follow-up $scope → $label dans ${delaySeconds}s ($reason)"
        )
        Log.d(LOG_TAG_WORKER, "📈 Backoff linéaire plafonné à 7200s (120 retries max)")
    }

    /**
     * Cancels the pending follow-up for this playlist, using the same name as scheduleFollowUp.
     * Ids of 0 or below share the generic name.
     */
    private fun cancelFollowUp() {
        val followupName = if (playlistId > 0) {
            "auto_update_followup_${playlistId}"
        } else {
            "auto_update_followup"
        }
        WorkManager.getInstance(applicationContext)
            .cancelUniqueWork(followupName)
    }

    /**
     * Final step of a full update. It clears all in-progress keys, sets the status and progress to
     * 100, and stamps the current session playlist with the date of its last update. A database
     * failure in that last step is only logged.
     */
    private fun markAllTypesCompleted() {
        Log.i(LOG_TAG_WORKER, "🎉 markAllTypesCompleted() APPELÉ - Début nettoyage état global")
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)

        // Vérifier l'état AVANT de nettoyer
        val wasUpdating = prefs.getBoolean("is_updating", false)
        val oldStatus = prefs.getString("last_update_status", "")
        val oldProgress = prefs.getInt("last_update_progress", 0)
        Log.d(LOG_TAG_WORKER, "🔍 AVANT: is_updating=\$wasUpdating, status='\$oldStatus', progress=\$oldProgress")

        // Nettoyage COMPLET de l'état de mise à jour
        val editor = prefs.edit()
        editor.putBoolean("is_updating", false)
        editor.putBoolean("is_auto_update_in_progress", false)
        editor.remove("current_update_type")
        editor.remove("update_start_time")
        editor.putLong("last_update_check", System.currentTimeMillis())
        editor.putString("last_update_status", "Mise à jour automatique terminée (4 types)")
        editor.putInt("last_update_progress", 100)
        
        Log.d(LOG_TAG_WORKER, "🔍 CHANGEMENTS: is_updating=false, status='Mise à jour automatique terminée (4 types)', progress=100")
        
        // commit() writes synchronously, unlike the apply() used elsewhere, so the reads just
        // below see the final values.
        editor.commit()
        Log.d(LOG_TAG_WORKER, "🔍 SharedPreferences commit() réussi: \$committed")
        
        // Vérifier l'état APRÈS la sauvegarde
        val nowUpdating = prefs.getBoolean("is_updating", false)
        val newStatus = prefs.getString("last_update_status", "")
        val newProgress = prefs.getInt("last_update_progress", 0)
        Log.d(LOG_TAG_WORKER, "🔍 APRÈS: is_updating=\$nowUpdating, status='\$newStatus', progress=\$newProgress")

        Log.i(LOG_TAG_WORKER, "🧹 État global marqué comme terminé - 4 types traités")

        try {
            val session = SessionManager2.from(applicationContext)
            val currentPlaylistId = session.getPlaylistId()
            // With a scope override active, the session playlist is the target, so the date lands
            // on the playlist that was updated.
            if (currentPlaylistId != -1L) {
                AppDatabase.getInstance(applicationContext)
                    .playlistDao()
                    .updateLastUpdateDate(currentPlaylistId, Date())
                Log.d(LOG_TAG_WORKER, "📅 Dernière mise à jour playlist (auto) mise à jour")
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "⚠️ Impossible de mettre à jour la date de dernière mise à jour (auto)", e)
        }
    }

    /**
     * Ends the update in error: the in-progress flags are dropped and progress goes to 0. A null
     * message gives the status "Erreur: null".
     */
    private fun recordError(message: String?) {
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("is_updating", false)
            .putBoolean("is_auto_update_in_progress", false)
            .remove("update_start_time")
            .putString("last_update_status", "Erreur: $message")
            .putInt("last_update_progress", 0)
            .putLong("last_error_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Keeps one retry timestamp per type. Example: EPG writes retry_time_epg.
     */
    private fun recordRetry(type: UpdateType) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_update_status", "Retry ${type.label}...")
            .putLong("retry_time_${type.name.lowercase(Locale.getDefault())}", System.currentTimeMillis())
            .apply()
    }

    /**
     * Marks one stage as started. It sets both in-progress flags and the start time that
     * recordError and markAllTypesCompleted later remove.
     */
    private fun recordTypeStart(type: UpdateType) {
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("is_updating", true)
            .putBoolean("is_auto_update_in_progress", true)
            .putString("current_update_type", type.label)
            .putString("last_update_status", "Mise à jour ${type.label} en cours...")
            .putLong("update_start_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Sets a completed flag and timestamp per type, keyed by the lowercase enum name. Example:
     * SERIES writes completed_series.
     */
    private fun recordTypeCompleted(type: UpdateType) {
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("completed_${type.name.lowercase(Locale.getDefault())}", true)
            .putLong("completed_time_${type.name.lowercase(Locale.getDefault())}", System.currentTimeMillis())
            .putString("last_update_status", "${type.label} terminé avec succès")
            .apply()

        Log.d(LOG_TAG_WORKER, "✅ ${type.label.uppercase(Locale.getDefault())} marqué comme terminé")
    }

    /**
     * Unlike recordError, this keeps is_auto_update_in_progress true while is_updating goes false,
     * so readers can tell a paused update from a failed one. A null type shows the label
     * "contenus".
     */
    private fun recordNetworkRetry(type: UpdateType?) {
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val label = type?.label ?: "contenus"
        prefs.edit()
            .putBoolean("is_updating", false)
            .putBoolean("is_auto_update_in_progress", true)
            .putString("current_update_type", label)
            .putString("last_update_status", "Connexion réseau indisponible - nouvelle tentative pour $label")
            .putInt("last_update_progress", 0)
            .putLong("last_update_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Works only on the active session playlist. Each of the server and EPG URLs is replaced when
     * normalizeHttpUrl returns an HTTP fallback. The playlist is saved only if at least one
     * changed, and any error is logged without stopping the update.
     */
    private fun normalizePlaylistUrls() {
        try {
            val context = applicationContext
            val session = SessionManager2.from(context)
            val currentPlaylistId = session.getPlaylistId()
            if (currentPlaylistId == -1L) return
            val db = AppDatabase.getInstance(context) ?: return
            val playlist = db.playlistDao().getPlaylistById(currentPlaylistId) ?: return

            val originalServerUrl = playlist.serverUrl
            val normalizedServerUrl = normalizeHttpUrl(originalServerUrl, isEpg = false)
            var changed = false
            if (normalizedServerUrl != null) {
                playlist.serverUrl = normalizedServerUrl
                changed = true
            }

            val normalizedEpgUrl = normalizeHttpUrl(playlist.epgUrl, isEpg = true)
            if (normalizedEpgUrl != null) {
                playlist.epgUrl = normalizedEpgUrl
                changed = true
            }

            if (changed) {
                db.playlistDao().updatePlaylist(playlist)
                Log.i(
                    LOG_TAG_WORKER,
                    "🔁 URL playlist normalisées pour l'auto-update (playlistId=$currentPlaylistId)"
                )
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "⚠️ Impossible de normaliser les URL avant la mise à jour auto", e)
        }
    }

    /**
     * Builds the foreground notification. It creates the low-importance channel on each call, with
     * failures only logged. Tapping the notification opens MainActivity through an immutable
     * PendingIntent. The notification id is 1002, and from Android Q on the data-sync foreground
     * type is declared.
     */
    private fun createForegroundInfo(contentText: String): ForegroundInfo {
        val ctx = applicationContext
        // Assurer la notification de progression en foreground
        val channelId = "update_service_channel"
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (nm != null) {
                val channel = NotificationChannel(
                    channelId,
                    ctx.getString(R.string.update_service_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.description = ctx.getString(R.string.update_service_channel_desc)
                nm.createNotificationChannel(channel)
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG_WORKER, "Impossible de créer le canal de notification foreground", e)
        }

        val intent = Intent(ctx, MainActivity::class.java)
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, pendingFlags)

        val builder = NotificationCompat.Builder(ctx, channelId)
            .setContentTitle(ctx.getString(R.string.update_notification_title))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        val notification = builder.build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                1002,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(1002, notification, 0)
        }
    }

    /**
     * The EPG counter lives in its own preferences file, UpdateWorkerState. It is removed only
     * when present, to avoid needless writes.
     */
    private fun clearEpgRetryCount() {
        val prefs = applicationContext.getSharedPreferences("UpdateWorkerState", Context.MODE_PRIVATE)
        if (prefs.contains("epg_retry_count")) {
            prefs.edit().remove("epg_retry_count").apply()
        }
    }

    /**
     * Runs the content types in one worker in the order CONTENT, SERIES, CHANNELS, then hands EPG
     * to a follow-up worker 30 s later. Example: startType SERIES runs SERIES and CHANNELS, then
     * queues EPG. A start type of EPG only does the hand-off.
     */
    private fun runContentPipeline(startType: UpdateType, options: UpdateOptions): Result {
        if (startType == UpdateType.EPG) {
            Log.i(LOG_TAG_WORKER, "ℹ️ Pipeline contenu déjà terminé - bascule vers EPG")
            if (options.includeEpg) {
                clearEpgRetryCount()
                scheduleFollowUp(UpdateType.EPG, UpdateServiceConstants.SCOPE_EPG, 30L, "transition vers EPG", ExistingWorkPolicy.APPEND_OR_REPLACE)
            } else {
                Log.i(LOG_TAG_WORKER, "ℹ️ Option EPG désactivée - finalisation immédiate")
                markAllTypesCompleted()
                cancelFollowUp()
            }
            return Result.success()
        }

        var type = startType
        while (type != UpdateType.EPG) {
            val typeStartTime = System.currentTimeMillis()
            currentType = type
            Log.i(LOG_TAG_WORKER, "🔄 Traitement ${type.label.uppercase(Locale.getDefault())} (bundle contenu)")
            recordTypeStart(type)

            // Content stages get no cancellation flag, so a stop only takes effect once the stage
            // returns.
            val outcome = engine!!.runStage(type, options, null)
            val duration = System.currentTimeMillis() - typeStartTime

            // Completed goes on to the next type, and WholeUpdateCompleted ends everything. Failed
            // retries while runAttemptCount is below 120 and otherwise gives up with success. Any
            // other outcome records an error, cancels the follow-up and still retries.
            when (outcome) {
                UpdateStageOutcome.Completed -> Unit
                UpdateStageOutcome.WholeUpdateCompleted -> {
                    Log.i(LOG_TAG_WORKER, "🎉 Mise à jour complète signalée depuis UpdateEngine (bundle contenu)")
                    markAllTypesCompleted()
                    cancelFollowUp()
                    return Result.success()
                }
                UpdateStageOutcome.Failed -> {
                    Log.w(LOG_TAG_WORKER, "⚠️ ${type.label.uppercase(Locale.getDefault())} en échec - retry (${duration / 1000}s)")
                    recordRetry(type)
                    val attempts = runAttemptCount
                    if (attempts < 120) {
                        return Result.retry()
                    } else {
                        Log.e(LOG_TAG_WORKER, "❌ Limite de retries atteinte pour ${type.label}")
                        recordError("Retry max atteint sur ${type.label}")
                        cancelFollowUp()
                        return Result.success()
                    }
                }
                else -> {
                    Log.e(LOG_TAG_WORKER, "❌ Erreur critique sur ${type.label.uppercase(Locale.getDefault())}")
                    recordError("Erreur critique sur ${type.label}")
                    cancelFollowUp()
                    return Result.retry()
                }
            }

            // Any type outside these three maps to null, which ends the update as complete without
            // an EPG stage.
            val nextType = when (type) {
                UpdateType.CONTENT -> UpdateType.SERIES
                UpdateType.SERIES -> UpdateType.CHANNELS
                UpdateType.CHANNELS -> UpdateType.EPG
                else -> null
            }
            val nextLabel = nextType?.label?.uppercase(Locale.getDefault()) ?: "(fin)"
            Log.i(LOG_TAG_WORKER, "✅ ${type.label.uppercase(Locale.getDefault())} terminé → $nextLabel")
            // Both helpers write last_update_status, and recordProgressComplete runs second, so
            // the final status reads "<label>: 100%".
            recordTypeCompleted(type)
            recordProgressComplete(type)

            if (nextType == null) {
                Log.i(LOG_TAG_WORKER, "🎉 Tous les contenus terminés par pipeline contenu")
                markAllTypesCompleted()
                cancelFollowUp()
                return Result.success()
            }
            // The EPG stage is never run inline here. The follow-up uses APPEND_OR_REPLACE, so it
            // waits behind work already queued under the same name.
            if (nextType == UpdateType.EPG) {
                if (options.includeEpg) {
                    clearEpgRetryCount()
                    scheduleFollowUp(UpdateType.EPG, UpdateServiceConstants.SCOPE_EPG, 30L, "bundle terminé", ExistingWorkPolicy.APPEND_OR_REPLACE)
                } else {
                    Log.i(LOG_TAG_WORKER, "ℹ️ EPG désactivé - mise à jour complète")
                    markAllTypesCompleted()
                    cancelFollowUp()
                }
                return Result.success()
            }
            type = nextType
        }

        Log.i(LOG_TAG_WORKER, "ℹ️ Aucun contenu à traiter - succès silencieux")
        return Result.success()
    }

    /**
     * Runs the EPG stage in this dedicated worker. Failures are retried by queuing new follow-ups
     * on a delay that grows in steps of 10 s, rather than through WorkManager backoff, with the
     * count kept across runs in UpdateWorkerState.
     */
    private fun runEpgPipeline(options: UpdateOptions): Result {
        if (!options.includeEpg) {
            Log.i(LOG_TAG_WORKER, "ℹ️ EPG désactivé via options - finalisation directe")
            clearEpgRetryCount()
            markAllTypesCompleted()
            cancelFollowUp()
            return Result.success()
        }

        currentType = UpdateType.EPG
        Log.i(LOG_TAG_WORKER, "🔄 Traitement EPG (worker dédié)")
        recordTypeStart(UpdateType.EPG)

        // Copies a stop requested earlier into the flag given to the engine, so a stop that came
        // before this point is seen at once.
        cancelled.set(stopRequested)
        val outcome = engine!!.runStage(UpdateType.EPG, options, cancelled)
        
        // ✅ CAPTURER LE WORKER ID APRÈS L'APPEL POUR PERMETTRE LE CLEANUP
        engineWorkerId = engine!!.workerId()
        engineWorkerId?.let { workerId ->
            try {
                // A worker id shorter than 8 characters makes substring throw, and the catch then
                // logs its length instead.
                Log.d(LOG_TAG_WORKER, "📋 EPG workerId capturé: ${workerId.substring(0, 8)}")
            } catch (e: Exception) {
                Log.d(LOG_TAG_WORKER, "📋 EPG workerId capturé (long=${workerId.length})")
            }
        }

        return when (outcome) {
            UpdateStageOutcome.Completed, UpdateStageOutcome.WholeUpdateCompleted -> {
                Log.i(LOG_TAG_WORKER, "🎉 EPG terminé avec succès")
                clearEpgRetryCount()
                recordTypeCompleted(UpdateType.EPG)
                recordProgressComplete(UpdateType.EPG)
                markAllTypesCompleted()
                cancelFollowUp()
                engineWorkerId = null // Reset après succès
                Result.success()
            }
            UpdateStageOutcome.Failed -> {
                Log.w(LOG_TAG_WORKER, "⚠️ EPG en échec - retry")
                recordRetry(UpdateType.EPG)
                val retryKey = "epg_retry_count"
                val retryPrefs = applicationContext.getSharedPreferences("UpdateWorkerState", Context.MODE_PRIVATE)
                // The counter goes up on each failed EPG run. It is reset on success, when retries
                // are exhausted, on a critical error, and at the start of every non-follow-up run.
                val retryCount = retryPrefs.getInt(retryKey, 0) + 1
                retryPrefs.edit().putInt(retryKey, retryCount).apply()
                
                if (retryCount > 50) {
                    Log.e(LOG_TAG_WORKER, "❌ Limite de reprises EPG atteinte ($retryCount)")
                    recordError("Retry max atteint sur EPG")
                    cancelFollowUp()
                    clearEpgRetryCount()
                    Result.success()
                } else {
                    // The delay is 10 s per attempt, capped at 180 s. Example: attempt 1 waits 10
                    // s, attempt 5 waits 50 s, and attempts 18 and later wait 180 s. Beyond 50
                    // attempts the branch above gives up.
                    val delay = if (retryCount == 1) 10L else Math.min(retryCount * 10L, 180L)
                    scheduleFollowUp(UpdateType.EPG, UpdateServiceConstants.SCOPE_EPG, delay, "retry EPG (tentative $retryCount)", ExistingWorkPolicy.APPEND_OR_REPLACE)
                    Log.i(LOG_TAG_WORKER, "⏭️ Reprise EPG auto planifiée (tentative $retryCount)")
                    Result.success()
                }
            }
            else -> {
                Log.e(LOG_TAG_WORKER, "❌ Erreur critique pendant l'EPG")
                recordError("Erreur critique sur EPG")
                cancelFollowUp()
                clearEpgRetryCount()
                Result.retry()
            }
        }
    }

    private fun recordProgressComplete(type: UpdateType) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("last_update_progress", 100)
            .putString("last_update_status", "${type.label}: 100%")
            .putLong("last_update_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * The helpers here use no worker state. They only probe URLs and build HTTP fallbacks.
     */
    companion object {
        private const val LOG_TAG_WORKER = "UpdateWorker"
        /**
         * Evaluates to 7,200,000 ms, which the wake-lock log shows as 120 min.
         */
        private val WAKE_LOCK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(120L)

        // Renvoie l'URL HTTP de repli si l'URL HTTPS ne répond pas et que la version HTTP répond, sinon null
        private fun normalizeHttpUrl(url: String?, isEpg: Boolean): String? {
            if (url == null || TextUtils.isEmpty(url)) return null
            // Trims every character up to and including the space, which covers control characters
            // as well as ordinary whitespace.
            val trimmed = url.trim { it <= ' ' }
            if (!trimmed.lowercase(Locale.ROOT).startsWith("https://")) return null
            if (probeUrl(trimmed, isEpg)) return null
            val fallback = HttpsFallback.toHttp(trimmed)
            if (!fallback.isNullOrEmpty() && !TextUtils.equals(fallback, trimmed) && probeUrl(fallback, isEpg)) {
                val prefix = if (isEpg) "[EPG]" else "[M3U]"
                Log.i(LOG_TAG_WORKER, "$prefix fallback HTTP validé: $trimmed -> $fallback")
                return fallback
            }
            return null
        }

        /**
         * Treats a URL as reachable if a stream can be opened. EPG URLs go through openStream with
         * the values 8000 and 15000; other URLs through openConnection with 8000 and 8000. Only
         * IOException, which includes a malformed URL, counts as failure. Any other exception
         * reaches the catch in normalizePlaylistUrls.
         */
        private fun probeUrl(url: String, isEpg: Boolean): Boolean {
            val stream: InputStream?
            try {
                stream = if (isEpg) {
                    HttpFetch.openStream(url, 8000, 15000, true)
                } else {
                    val connection = HttpFetch.openConnection(URL(url), 8000, 8000, true)
                    HttpFetch.wrapStream(connection, connection.getInputStream())
                }
            } catch (e: IOException) {
                val prefix = if (isEpg) "[EPG]" else "[M3U]"
                Log.w(LOG_TAG_WORKER, "$prefix probe échouée pour $url: ${e.message}")
                return false
            }
            // The stream is only opened to check reachability. It is closed at once, and errors
            // while closing do not change the result, which is true even when no stream was
            // returned.
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    // fermeture sans importance pour la sonde
                }
            }
            return true
        }
    }
}
