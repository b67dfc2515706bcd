package com.albevo.wave_iptv

import android.app.Service
import com.oscar.flix.R
import com.albevo.wave_iptv.dao.ContentHashDao
import app.net.ApiCredentials
import app.ui.BatchSaveTask
import app.ui.ContentHashCache
import app.ui.UpdateProcessor
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class UpdateService : Service() {

    @Volatile lateinit var database: AppDatabase
    lateinit var apiClient: ApiCredentials
    val activeTasks = HashSet<Any>()
    val taskProgress = ConcurrentHashMap<Any, Any>()
    val taskStatus: ConcurrentHashMap<Any, Any> = ConcurrentHashMap()

    var userId: Long = 0
    var playlistId: Long = 0
    var lastUpdateTime: Long = 0

    /**
     * OPTIMISATION STREAMING: Met à jour les films de manière optimisée
     * - Streaming: traite les films échantillon par échantillon au lieu de tout charger
     * - Cache LRU: réduit l'utilisation mémoire pour les grandes collections
     * - Batch adaptatif: taille des lots fournie par le client API
     */
    fun updateFilmsStreaming(): Boolean {
        var streamingSuccess = false
        var usedFallback = false
        return try {
            
            reportProgress(
                "films",
                0,
                -1,
                getString(R.string.update_films_preparation),
                -1
            )
            reportProgress(
                "films",
                5,
                -1,
                getString(R.string.update_downloading_categories),
                -1
            )
            
            // Précharger les catégories
            val categoriesArray = apiClient.fetchVodCategories().get()
                ?: run {
                    // Without categories the update stops here, before any hash is read or any row
                    // is touched.
                    broadcastStatus(10, getString(R.string.update_error_vod_categories))
                    return false
                }
            
            val categoryMap = HashMap<String, String>()
            for (i in 0 until categoriesArray.length()) {
                val category = categoriesArray.getJSONObject(i)
                // A repeated category_id keeps the last name seen. An entry without an id is
                // stored under the empty key, and a missing name becomes "Outros".
                categoryMap[category.optString("category_id", "")] = category.optString("category_name", "Outros")
            }
            
            // OPTIMISATION MÉMOIRE: Charger seulement les hashes nécessaires avec cache LRU
            reportProgress(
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
            
            // This is a var because it is replaced by the reloaded hashes when the fallback runs,
            // so the cache statistics below describe the map that was actually used.
            var existingHashes: Map<String, String> = if (useLruCache) {
                // Utiliser le cache LRU pour les grandes collections
                android.util.Log.d("UpdateService", "[Films] Utilisation cache LRU pour $count hashes (éviter OOM)")
                ContentHashCache(contentHashDao, "film", userId, playlistId)
            } else {
                // Charger tout en mémoire pour les collections plus petites
                android.util.Log.d("UpdateService", "[Films] Chargement normal des $count hashes")
                contentHashDao.loadHashes(userId, playlistId, "film")
            }
            
            val missingStreamIds = HashSet<Long>()
            // Failing to read films without a TMDB id does not stop the update. The set just stays
            // empty.
            try {
                val missingTmdbStreams = database.movieDao().getStreamIdsWithoutTmdb(userId, playlistId)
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
            // Each counter is a one-element array so the processor and the fallback can change the
            // same value by reference.
            val updatedCount = intArrayOf(0)
            val unchangedCount = intArrayOf(0)
            val removedCount = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            
            // Liste pour accumuler les sauvegardes par lots
            val fallbackPendingContent = HashMap<String, ContentHash>()
            val seenStreamIds = HashSet<Long>()
            val pendingSaves = ArrayList<Long>()
            val pendingUpdates = ArrayList<Long>()
            val pendingExtraSaves = ArrayList<Long>()
            
            val streamedRemoteIds = HashSet<Long>()

            val batchSize = ApiCredentials.getAdaptiveBatchSize()
            android.util.Log.d("UpdateService", "[Films] Utilisation batch adaptatif: $batchSize")
            // Streaming counts as a success only when streamVodStreams returns without throwing.
            // An empty result still counts as a success here.
            streamingSuccess = try {
                apiClient.streamVodStreams(UpdateProcessor(
                    service = this,
                    categoryMap = categoryMap,
                    existingHashes = existingHashes,
                    pendingContent = fallbackPendingContent,
                    seenStreamIds = seenStreamIds,
                    streamedRemoteIds = streamedRemoteIds,
                    missingStreamIds = missingStreamIds,
                    pendingSaves = pendingSaves,
                    pendingUpdates = pendingUpdates,
                    pendingExtraSaves = pendingExtraSaves,
                    addedCount = addedCount,
                    updatedCount = updatedCount,
                    unchangedCount = unchangedCount,
                    totalProcessed = totalProcessed,
                    batchSize = batchSize,
                    contentHashDao = contentHashDao,
                    listener = this,
                    variant = 1
                ))
                true
            } catch (e: Exception) {
                android.util.Log.e("UpdateService", "[Films] Erreur lors du streaming VOD", e)
                false
            }
            
            // An empty remote list is handled like a failure. The fallback gets a chance to fill
            // streamedRemoteIds before the cleanup step, which would otherwise have nothing to
            // compare against.
            if (!streamingSuccess || streamedRemoteIds.isEmpty()) {
                if (streamingSuccess && streamedRemoteIds.isEmpty()) {
                    android.util.Log.w("UpdateService", "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle")
                }
                // Déclencher une tentative si le streaming a échoué ou retourne 0 résultats
                reportProgress(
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
            // Hashes are read again because the streaming pass may already have saved batches. If
            // reading fails, an empty map is used, which gives the fallback no stored hash to
            // compare against.
            val refreshedHashes: Map<String, String> = try {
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
            
            // If the fallback also fails, the method returns before the final save and before any
            // deletion.
            if (!usedFallback) {
                broadcastStatus(20, getString(R.string.update_error_films))
                return false
            }
            existingHashes = refreshedHashes
            }
            
            if (usedFallback) {
                android.util.Log.d("UpdateService", "[Films] Fallback get_vod_streams exécuté avec succès (service)")
            }
            
            // Sauvegarder les derniers lots en attente

            if (pendingSaves.isNotEmpty() || pendingUpdates.isNotEmpty()) {
                // This flushes the last, partial batch in one transaction. A failure is only
                // logged, and the obsolete-film cleanup still runs afterwards.
                val db = database
                try {
                    db.runInTransaction(
                        BatchSaveTask(
                            pendingSaves = pendingSaves,
                            database = db,
                            pendingUpdates = pendingUpdates,
                            pendingExtraSaves = pendingExtraSaves,
                            contentHashDao = contentHashDao,
                            variant = 1
                        )
                    )
                } catch (e: Exception) {
                    android.util.Log.e("UpdateService", "[Films] Erreur lors de la sauvegarde du lot", e)
                }
            }
            
            // NETTOYAGE DES FILMS OBSOLÈTES
            android.util.Log.d("UpdateService", "[Films] Nettoyage des films obsolètes...")
            
            val allStoredFilmIds = database.movieDao().getStreamIds(userId, playlistId)
            
            // Deletion needs a non-empty remote list, so an empty or failed download can never
            // wipe the library.
            if (streamedRemoteIds.isNotEmpty()) {
                // Stored ids minus streamed ids. For example, stored {1, 2, 3} and streamed {2, 3,
                // 4} removes only film 1.
                val filmsToRemove = HashSet(allStoredFilmIds)
                filmsToRemove.removeAll(streamedRemoteIds)
                
                if (filmsToRemove.isNotEmpty()) {
                    removedCount[0] = filmsToRemove.size
                    val removeList = ArrayList(filmsToRemove)
                    // Hashes are pruned against the streamed ids only when at least one film was
                    // deleted.
                    database.movieDao().deleteByStreamIds(userId, playlistId, removeList)
                    
                    // Supprimer aussi les hashes obsolètes
                    deleteObsoleteHashes(contentHashDao, "film", userId, playlistId, ArrayList(streamedRemoteIds))
                    
                    android.util.Log.d("UpdateService", "[Films] ${removedCount[0]} films obsolètes supprimés")
                }
            } else {
                // With nothing received and nothing stored, the update is reported as successful.
                // It returns early, so the history cleanup and the final progress report are
                // skipped.
                if (allStoredFilmIds.isEmpty()) {
                    android.util.Log.w("UpdateService", "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer")
                    return true
                } else {
                    android.util.Log.w(
                        "UpdateService",
                        "[Films] Aucun contenu récupéré ; suppression annulée pour protéger ${allStoredFilmIds.size} films existants"
                    )
                    // With nothing received but films stored, deletion is skipped and the update
                    // is reported as failed.
                    val message = getString(R.string.update_error_films)
                    broadcastStatus(10, message)
                    return false
                }
            }
            
            android.util.Log.d("UpdateService", "[Films] STREAMING TERMINÉ - Total traités: ${totalProcessed[0]} | Ajouts: ${addedCount[0]} | Mises à jour: ${updatedCount[0]} | Inchangés: ${unchangedCount[0]} | Supprimés: ${removedCount[0]}")
            
            // NETTOYAGE DE L'HISTORIQUE ORPHELIN
            try {
                // Orphaned history is cleared only after the film cleanup. A failure here is
                // logged and does not fail the update.
                val orphanCount = database.historyDao().deleteOrphans(userId, playlistId)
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
            
            // The larger of the two counts is used, so the total is never below the number
            // processed. For example, 1200 processed and 1180 distinct ids gives 1200.
            val totalForProgress = max(totalProcessed[0], streamedRemoteIds.size)
            reportProgress(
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
            
}
