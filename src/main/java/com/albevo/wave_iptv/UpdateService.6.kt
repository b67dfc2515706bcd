package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.oscar.flix.R

import broadcast.BroadcastSender
import callback.ProgressListener
import app.net.ApiCredentials
import app.ui.BatchSaveTask
import app.ui.ContentHashCache
import app.ui.ServiceStopTask
import support.StreamBatchHandler
import support.UpdateBinder
import util.LocaleHelper
import util.UpdateCoordinator
import util.UpdateMode
import util.UpdateWakeLock

import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray

class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
    }

    @Volatile
    var database: AppDatabase? = null
    var apiClient: ApiCredentials? = null
    val binder = UpdateBinder(this)
    var updating = false
    var cancelled = false
    val processedIds = HashSet<String>()
    val updateJobs = ConcurrentHashMap<String, Any>()
    @Volatile
    var stopRequested = false
    val runningTasks = ConcurrentHashMap<String, Any>()
    var currentStatus: String? = null
    var currentProgress = 0
    var userId: Long = 0
    var playlistId: Long = 0
    var lastUpdateTime: Long = 0
    val listeners = ArrayList<ProgressListener?>()
    val contentProgress = ConcurrentHashMap<String, Int>()
    var lastBroadcastStatus: String? = null
    var lastBroadcastProgress = 0
    var followupSuppressed = false

    /**
     * Runs one series sync. It returns false when categories cannot be fetched, when both
     * streaming and the fallback fail, when nothing arrives but series are already stored, or on
     * any exception. It returns true otherwise, including when nothing arrives and nothing is
     * stored.
     */
    fun updateSeriesStreaming(): Boolean {
        try {
            broadcastStatus(30, getString(R.string.update_series_analysis))
            val array = apiClient!!.fetchSeriesCategories().get() as JSONArray?
            if (array == null) {
                broadcastStatus(30, getString(R.string.update_error_series_categories))
                return false
            }
            val categoryNames = HashMap<String, String>()
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                // An entry without category_id is stored under the key "", and a missing name
                // becomes "Outros". When a category id repeats, the later name wins.
                categoryNames[jsonObject.optString("category_id", "")] = jsonObject.optString("category_name", "Outros")
            }
            val dao = database!!.contentHashDao()
            val hashCount = dao.countByType(userId, playlistId, "serie")
            Log.d(TAG, "[Séries] Hash count total: $hashCount")
            // Large libraries use an LRU-backed view instead of loading every hash into memory
            val useLruCache = hashCount > 20000
            val existingHashes: Map<String, Long>
            if (useLruCache) {
                Log.d(TAG, "[Séries] Utilisation cache LRU pour $hashCount hashes (éviter OOM)")
                existingHashes = ContentHashCache(dao, "serie", userId, playlistId)
            } else {
                Log.d(TAG, "[Séries] Chargement normal des $hashCount hashes")
                existingHashes = dao.hashesByType(userId, playlistId, "serie")
            }
            val missingTmdbIds = HashSet<String>()
            try {
                val idsWithoutTmdb = database!!.seriesDao().getIdsWithoutTmdbId(userId, playlistId)
                if (!idsWithoutTmdb.isEmpty()) {
                    missingTmdbIds.addAll(idsWithoutTmdb)
                }
            } catch (e: Exception) {
                Log.w(TAG, "[Séries] Impossible de charger les IDs sans tmdb_id", e)
            }
            if (!missingTmdbIds.isEmpty()) {
                Log.d(TAG, "[Séries] TMDB manquants en base: " + missingTmdbIds.size)
            }
            // Single-element arrays let StreamBatchHandler and loadSeriesFallback increment
            // counters that this method reads afterwards.
            val added = intArrayOf(0)
            val updated = intArrayOf(0)
            val unchanged = intArrayOf(0)
            val deleted = intArrayOf(0)
            val processed = intArrayOf(0)
            val pendingHashes = HashMap<String, Any>()
            val pendingIds = HashSet<String>()
            val newSeries = ArrayList<Any>()
            val updatedSeries = ArrayList<Any>()
            val newHashes = ArrayList<Any>()
            val seenSeriesIds = HashSet<String>()
            val batchSize = ApiCredentials.getAdaptiveBatchSize()
            Log.d(TAG, "[Séries] Utilisation batch adaptatif: $batchSize")

            var streamed: Boolean
            try {
                apiClient!!.streamSeries(
                    StreamBatchHandler(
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

            val activeHashes: Map<String, Long>
            val fallbackUsed: Boolean
            // A stream counts as usable only if it completed and delivered at least one series id.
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
                // Counters are zeroed so a partial stream's counts are not added to the fallback's
                // totals.
                deleted[0] = 0
                unchanged[0] = 0
                updated[0] = 0
                added[0] = 0
                processed[0] = 0
                pendingIds.clear()
                pendingHashes.clear()
                // Hashes are read again from dao for the fallback. If that read fails, an empty
                // map is passed instead.
                var reloadedHashes: Map<String, Long>
                try {
                    reloadedHashes = if (useLruCache) {
                        ContentHashCache(dao, "serie", userId, playlistId)
                    } else {
                        dao.hashesByType(userId, playlistId, "serie")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[Séries] Impossible de recharger les hashes pour le fallback", e)
                    reloadedHashes = HashMap()
                }
                fallbackUsed = loadSeriesFallback(
                    categoryNames, reloadedHashes, pendingHashes, pendingIds, seenSeriesIds, missingTmdbIds,
                    newSeries, updatedSeries, newHashes, added, updated, unchanged, processed, batchSize,
                    database, dao, this, playlistId, userId
                )
                // Returning here keeps a failed fallback from reaching the stale-series deletion.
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
                    // A failed save is only logged. Cleanup of stale series still runs afterwards.
                    db!!.runInTransaction(BatchSaveTask(newSeries, db, updatedSeries, newHashes, dao, 2))
                } catch (e: Exception) {
                    Log.e(TAG, "[Séries] Erreur lors de la sauvegarde du lot", e)
                }
            }
            Log.d(TAG, "[Séries] Nettoyage des séries obsolètes...")
            val storedIds = database!!.seriesDao().getIds(userId, playlistId)
            // Deletion below relies on seenSeriesIds being complete, so an empty set has to stop
            // here before the diff.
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
            // Stale ids are the stored ids minus the ids seen in this run. For example, stored
            // {1,2,3} and seen {2,3,4} leaves {1} to delete.
            val staleIds = HashSet(storedIds)
            staleIds.removeAll(seenSeriesIds)
            if (!staleIds.isEmpty()) {
                deleted[0] = staleIds.size
                val staleIdList = ArrayList(staleIds)
                database!!.seriesDao().deleteByIds(userId, playlistId, staleIdList)
                // Hashes are pruned by keeping only the seen ids, mirroring the series deletion
                // above.
                deleteObsoleteHashes(dao, "serie", userId, playlistId, ArrayList(seenSeriesIds))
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
                Log.d(TAG, activeHashes.statsSummary())
            }
            // The larger of the two counts is used as the total. A zero total is sent as -1
            // (unknown).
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
        // An identical status and progress within 500 ms of the previous report is dropped
        // entirely, without persisting or broadcasting.
        val progressStartTime = SystemClock.elapsedRealtime()
        if (TextUtils.equals(status, currentStatus) && currentProgress == progress &&
            (progressStartTime - lastUpdateTime) < 500L) {
            return
        }

        currentStatus = status
        currentProgress = progress
        lastUpdateTime = progressStartTime

        contentProgress[contentType] = progress
        var progressSum = 0
        for (value in contentProgress.values) {
            progressSum += value
        }
        // Overall progress is the integer mean across content types seen so far. For example,
        // series 90 and movies 50 give 70. The max guards against division by zero.
        val totalProgress = progressSum / maxOf(1, contentProgress.size)

        // Per-type progress is persisted only for a non-empty type, but it still feeds the overall
        // average above.
        if (!TextUtils.isEmpty(contentType)) {
            try {
                // Stored values are normalised: progress is clamped to 0..100, a negative current
                // becomes -1, and a total of 0 or less becomes -1 (unknown).
                val normalizedProgress = progress.coerceIn(0, 100)
                val normalizedCurrent = if (currentCount < 0) -1 else currentCount
                val normalizedTotal = if (totalCount <= 0) -1 else totalCount
                // A content type counts as completed at 100% or once current reaches a known
                // total.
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
        // Negative playlist ids are not broadcast; 0 still is.
        if (playlistId <= -1) return
        try {
            val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS")
            intent.putExtra("extra_epg_playlist_id", playlistId)
            intent.putExtra("extra_epg_update_active", isActive)
            BroadcastSender.from(this).send(intent)
        } catch (error: Exception) {
            Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATE_IN_PROGRESS", error)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        if (context == null) {
            val supportedLanguages = LocaleHelper.supportedLanguages
            context = null
        } else {
            val langCode = LocaleHelper.savedLanguage(context)
            // "sys_def" keeps the system locale. Any other saved code replaces the process default
            // locale and this service's configuration.
            if ("sys_def" != langCode) {
                val locale = Locale(langCode)
                Locale.setDefault(locale)
                val config = Configuration(context.resources.configuration)
                config.setLocale(locale)
                // Layout direction is taken from English, so it is always left-to-right whatever
                // language is chosen.
                config.setLayoutDirection(Locale.ENGLISH)
                context = context.createConfigurationContext(config)
            }
        }
        super.attachBaseContext(context)
    }

    fun finishWithError(message: String) {
        val applicationContext = applicationContext
        // compareAndSet releases the wake lock once, even if both finish paths run.
        if (UpdateWakeLock.active.compareAndSet(true, false)) {
            UpdateWakeLock.setActive(applicationContext, false)
        }
        // Clear the global refresh suppression used by AutoUpdateManager
        val coordinatorContext = getApplicationContext()
        if (coordinatorContext != null) {
            val coordinatorEditor = coordinatorContext.getSharedPreferences("AutoUpdateCoordinator", MODE_PRIVATE).edit()
            if (coordinatorEditor != null) {
                coordinatorEditor.remove("suppress_followup").apply()
            }
        }
        UpdateCoordinator.setMode(UpdateMode.MANUAL)

        try {
            val sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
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
            BroadcastSender.from(this).send(completeIntent)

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

            // Foreground is dropped only when followupSuppressed was set, and the flag is reset so
            // this happens once.
            if (followupSuppressed) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                followupSuppressed = false
            }

            if (sp.getBoolean("is_auto_update_in_progress", false)) {
                Log.d(TAG, "Fin de mise à jour automatique - Arrêt programmé du service")
                Handler(Looper.getMainLooper()).postDelayed(ServiceStopTask(this, 2), 2000)
            }
        } catch (e: java.lang.Exception) {
        }
    }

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
        UpdateCoordinator.setMode(UpdateMode.MANUAL)

        // On failure, a last status containing "avertissement" is shown as the warnings message.
        // Any other status is kept only if it contains the R.string.str092d text; otherwise the
        // generic failure message is used.
        var finalStatus: String?
        if (success) {
            finalStatus = getString(R.string.update_completed_success)
        } else {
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
            // The playlist's last-update date is stamped only on success with a positive id.
            // Errors there do not block the completion broadcast.
            if (success && database != null && targetPlaylistId > 0) {
                try {
                    database?.playlistDao()?.updateLastUpdate(targetPlaylistId, Date())
                } catch (e: Exception) {
                }
            }

            val sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val editor = sp.edit()
            editor.putBoolean("is_updating", false)
            editor.putBoolean("is_auto_update_in_progress", false)
            editor.putLong("last_update_time", System.currentTimeMillis())
            editor.putString("last_update_status", finalStatus)
            // Progress is stored as 100 on success and 0 on failure, regardless of what was last
            // broadcast.
            editor.putInt("last_update_progress", if (success) 100 else 0)
            commitPreferences(editor)

            val completeIntent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            completeIntent.putExtra("success", success)
            completeIntent.putExtra("message", finalStatus)
            BroadcastSender.from(this).send(completeIntent)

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

        // These are recorded before the throttle check. A message that is then throttled still
        // counts as last sent, so an identical repeat right after is dropped too.
        lastBroadcastStatus = status
        lastBroadcastProgress = progress
        try {
            val updateTime = System.currentTimeMillis()
            // throttle uniquement les updates intermédiaires (0..100), laisser passer fin & erreurs
            if (progress != 0 && progress != 100 && !status.contains(getString(R.string.text_erreur_lowercase)) && !status.contains(getString(R.string.text_erreur_uppercase)) && !status.contains(getString(R.string.str0a38))) {
                if ((updateTime - lastUpdateTime) < 500L) {
                    return
                }
            }
            lastUpdateTime = updateTime

            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", status)
            editor.putInt("last_update_progress", progress)
            commitPreferences(editor)

            val statusIntent = Intent("com.albevo.wave_iptv.UPDATE_STATUS")
            statusIntent.putExtra("status", status)
            statusIntent.putExtra("progress", progress)
            BroadcastSender.from(this).send(statusIntent)

            val notificationText = "$status ($progress%)"
            showNotification(notificationText, false)

            // The in-memory status is kept current even when persisting or broadcasting throws.
            currentStatus = status
            currentProgress = progress
        } catch (e: java.lang.Exception) {
            try {
                currentStatus = status
                currentProgress = progress
            } catch (inner: java.lang.Exception) {
            }
        }
    }
}
