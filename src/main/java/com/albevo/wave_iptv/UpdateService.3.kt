package com.albevo.wave_iptv

import android.app.Service
import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.dao.ContentHashDao
import app.net.ApiCredentials
import progress.ProgressListener
import app.ui.BatchSaveTask
import app.ui.ContentHashCache
import update.ChannelBatchProcessor
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class UpdateService : Service() {
    companion object {
        private const val TAG = "UpdateService"
    }

    @Volatile
    var database: AppDatabase? = null
    var apiClient: ApiCredentials? = null
    var updating = false
    var cancelled = false
    val processedIds: HashSet<Any?> = HashSet()

    @Volatile
    var stopRequested = false
    val contentIndex = ConcurrentHashMap<Long, Any>()
    var userId: Long = 0
    var playlistId: Long = 0

    // Listeners notifiés de la progression et de la fin de la mise à jour
    val listeners: ArrayList<ProgressListener?> = ArrayList()

    /**
     * Annule la mise à jour en cours
     */
    fun cancelUpdate() {
        // Cancelling with no update running does nothing: no broadcast, no preference writes.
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
            broadcastStatus(0, cancelMsg)

            // If interrupted, the interrupt flag is restored instead of being swallowed, and
            // cancellation continues.
            try {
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
            finalEditor.putBoolean("db_in_use_by_service", true)
            commitPreferences(finalEditor)

            // Notifier tous les callbacks/listeners
            broadcastStatus(0, cancelMsg)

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
            stopRequested = true
            broadcastStatus(0, getString(R.string.update_cancelled))
        }
    }

    /**
     * Met à jour la liste des chaînes (LIVE)
     */
    fun updateChannels(): Boolean {
        // Single-element arrays let ChannelBatchProcessor update these counters in place, and the
        // totals are read back here after streaming.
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
            // A null category response aborts before any database read or write.
            if (categoriesJson == null) {
                broadcastStatus(50, getString(R.string.update_error_live_categories))
                return false
            }

            // Création d'une map pour les catégories
            val categories: MutableMap<String?, String?> = HashMap()
            // Categories are keyed by category_id. A missing id becomes the "" key, and a missing
            // name falls back to "Outros".
            for (i in 0..<categoriesJson.length()) {
                val category = categoriesJson.getJSONObject(i)
                categories[category.optString("category_id", "")] = category.optString("category_name", "Outros")
            }

            val contentHashDao: ContentHashDao = database!!.contentHashDao()

            // Vérifier la taille des hashes AVANT de charger
            val hashCount = contentHashDao.countHashes(userId, playlistId, "channel")
            Log.d(TAG, "[Chaînes] Hash count total: $hashCount")

            // Choisir la stratégie selon la taille
            val existingHashes: MutableMap<String?, String?>
            // Above 20000 stored hashes, the ContentHashCache map is used instead of loading every
            // hash through getHashes. Both are read through the same MutableMap interface.
            if (hashCount > 20000) {
                Log.d(TAG, "[Chaînes] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)")
                existingHashes = ContentHashCache(contentHashDao, "channel", userId, playlistId)
            } else {
                Log.d(TAG, "[Chaînes] Chargement normal des " + hashCount + " hashes")
                existingHashes = contentHashDao.getHashes(userId, playlistId, "channel")
            }

            // Chargement des chaînes par lots
            // Clés de groupes déjà vues
            val processedGroupKeys: HashSet<Any?> = HashSet()
            // Map pour stocker les entités de groupes créées
            val groupMap: HashMap<Any?, Any?> = HashMap<Any?, Any?>()
            // Suivi des identifiants vus pour supprimer ensuite les chaînes obsolètes
            val seenStreamIds: HashSet<Any?> = HashSet()

            val addedChannels: MutableList<Any?> = ArrayList<Any?>()
            val updatedChannels: MutableList<Any?> = ArrayList<Any?>()
            val unchangedChannels: MutableList<Any?> = ArrayList<Any?>()

            // Taille de lot adaptative
            val adaptiveBatchSize: Int = ApiCredentials.getAdaptiveBatchSize()

            Log.d(TAG, "[Chaînes] Utilisation batch adaptatif: " + adaptiveBatchSize)
            Log.d(TAG, "[Chaînes] STREAMING des chaînes avec préservation des groupes personnalisés...")

            // Traitement streaming avec le batch adaptatif
            try {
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
                    db.runInTransaction(BatchSaveTask(addedChannels, db, updatedChannels, unchangedChannels, contentHashDao, 0))
                } catch (dbEx: Exception) {
                    Log.e(TAG, "[Chaînes] Erreur lors de la sauvegarde du lot", dbEx)
                }
            }

            // Nettoyage des chaînes obsolètes
            Log.d(TAG, "[Chaînes] Nettoyage des chaînes obsolètes...")
            val obsoleteChannels: List<Any?> = database!!.channelDao().getStreamIds(userId, playlistId)

            // An empty stream never deletes anything. It succeeds only when the stored library is
            // also empty, so a failed or empty fetch cannot wipe existing channels.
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
            // Obsolete means stored but not seen in this stream. For example, stored {1,2,3} and
            // seen {2,3,4} delete only 1.
            val obsoleteIds = HashSet<Any?>(obsoleteChannels)
            obsoleteIds.removeAll(seenStreamIds)
            if (!obsoleteIds.isEmpty()) {
                removed[0] = obsoleteIds.size
                database!!.channelDao().deleteByStreamIds(
                    userId, playlistId, ArrayList<Any?>(obsoleteIds)
                )
                // Hash cleanup gets the seen ids, which are the ones to keep, not the deleted
                // ones.
                deleteObsoleteHashes(
                    contentHashDao,
                    "channel",
                    userId,
                    playlistId, ArrayList<Any?>(seenStreamIds)
                )
                Log.d(TAG, "[Chaînes] " + removed[0] + " chaînes obsolètes supprimées")
            }

            Log.d(TAG, "[Chaînes] STREAMING TERMINÉ - Total traités: " + processed[0] + " | Ajouts: " + added[0] + " | Mises à jour: " + updated[0] + " | Inchangées: " + unchanged[0] + " | Supprimées: " + removed[0])
            Log.i(TAG, String
                .format(
                    Locale.getDefault(),
                    "[Chaînes] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées", added[0], updated[0], unchanged[0], removed[0]
                ))

            // Cache statistics exist only when the cache strategy was chosen.
            if (existingHashes is ContentHashCache) {
                val stats = (existingHashes).stats()
                Log.d(TAG, stats)
            }

            // The step total is the larger of processed and distinct seen ids, e.g. processed 1200
            // and seen 1180 gives 1200. A zero total is sent as -1.
            val max = Math.max(processed[0], seenStreamIds.size)
            val savingMsg = getString(R.string.update_saving_changes)
            reportStep("channels", 90, processed[0], savingMsg, if (max <= 0) -1 else max)
            broadcastStatus(100, getString(R.string.update_channels_completed))
            // Retirer l'entrée de cette playlist
            val currentPlaylistId = playlistId
            // Only a positive playlist id has an entry in contentIndex, so 0 is skipped.
            if (currentPlaylistId > 0L) {
                contentIndex.remove(currentPlaylistId)
            }

            return true
        } catch (streamEx: Exception) {
            Log.e(TAG, "[Chaînes] Erreur majeure lors de la mise à jour streaming optimisée", streamEx)
            broadcastStatus(50, getString(R.string.update_error_channels_failed, streamEx.message))
            return false
        }
    }

}
