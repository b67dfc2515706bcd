package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.util.Log
import app.net.ApiCredentials
import app.ui.BatchSaveTask
import app.ui.ServiceStopTask
import app.util.AppUtils
import p3.r_2
import com.oscar.flix.R
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.ContentHashEntity
import com.albevo.wave_iptv.entity.GroupEntity
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * This service drives the playlist import. Update state is kept both in fields and in IPTVPrefs,
 * so other components can read the progress.
 */
class UpdateService : Service() {

    var apiClient: ApiCredentials? = null
    /**
     * This is a var so it can be replaced once shut down. Being single-threaded, it runs queued
     * update tasks one at a time.
     */
    var scheduler: ExecutorService = Executors.newSingleThreadExecutor()
    val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    var updating = false
    var cancelled = false
    val activeIds = HashSet<Int>()
    val processedIds = HashSet<Int>()
    val loadedSerieIds = HashSet<Int>()

    val activeTasks = ConcurrentHashMap<Int, Future<*>>()
    /**
     * Volatile so that worker threads see a stop request set from another thread.
     */
    @Volatile
    var stopRequested = false

    /**
     * Volatile because the database may be opened or recovered on a different thread from the one
     * reading it.
     */
    @Volatile
    var database: AppDatabase? = null

    /**
     * This maps a playlist row id to its normalized tvgIds. It is concurrent because EPG
     * validation can run off the main thread.
     */
    val contentIndex = ConcurrentHashMap<Long, Set<String>>()
    val epgCache = HashMap<Long, MutableSet<String>>()

    // Variables nécessaires pour le système de progression
    var currentStep: String? = null
    var counter: Int = 0
    var lastRunTime: Long = 0
    var currentPlaylistName: String? = null

    var itemCount: Int = 0
    var followupSuppressed: Boolean = false
    /**
     * This mirrors the flag into IPTVPrefs. Clearing it also resets the stored status and
     * progress, so a finished run leaves no stale progress.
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
        // The update continues only if no stop was requested, the current thread is not
        // interrupted, and a database is present.
        val ok = !stopRequested && !Thread.currentThread().isInterrupted && database != null
        if (!ok) {
            Log.w("UpdateService", "🛑 shouldContinueUpdate() = false - stopRequested:${stopRequested}, threadInterrupted:${Thread.currentThread().isInterrupted}, dbNull:${database == null}")
        }
        return ok
    }

    // Validation côté service d'une entrée EPG
    fun isEpgEntityAllowed(entity: EPGEntity): Boolean {
        // The key is trimmed and lowercased to match the form stored in contentIndex. A null or
        // blank key rejects the entry.
        val playlistId = entity.channelKey?.trim()?.takeIf { it.isNotEmpty() }?.lowercase() ?: return false
        if (isDummyName(playlistId)) return false

        if (isDummyName(entity.title)) return false

        val playlistRowId = entity.channelId ?: return false
        if (playlistRowId <= 0L) return false

        // The tvgIds for each playlist row are looked up once and then cached, including an empty
        // result. If the database could not be opened, nothing is cached, so the lookup is retried
        // on the next call.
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
        if (!permitted.isNullOrEmpty()) {
            return if (permitted.contains(playlistId)) {
                true
            } else {
                // The warning is logged only on the first mismatch per service instance; later
                // mismatches are accepted silently.
                if (cancelled2.compareAndSet(false, true)) {
                    Log.w("UpdateService", "[EPG] Aucun tvgId correspondant pour '$playlistId' sur playlist=$playlistRowId. Conservation des programmes mais vérifier l'association des chaînes.")
                }
                // A tvgId that is not in the playlist's channel list is still accepted, so
                // mismatched programmes are inserted rather than dropped.
                true // on continue d'insérer l'EPG même si pas de correspondance chaîne
            }
        }

        // This is also reached when the playlist has no usable tvgIds or the database is
        // unavailable. Only a missing or dummy key or title, or a non-positive channelId, ever
        // returns false.
        return true
    }

    // Pour n’afficher l’avertissement qu’une seule fois par session
    val cancelled2 = AtomicBoolean(false)

    fun hasPlaylistContent(playlistRowId: Long): Boolean {
        val db = database
        // A missing database or a negative id is reported as having content. Ids of zero and above
        // go to the query.
        if (db == null || playlistRowId <= -1L) return true
        return AppUtils.hasLiveEpgRows(db, playlistRowId)
    }

    fun startUpdate() {
        // Vérifier que les credentials sont chargés avant de démarrer la mise à jour
        if (apiClient == null && !cancelled) {
            return
        }

        // The stop flag lets running loops see shouldContinueUpdate() return false. It is then
        // cleared after a 200 ms pause so the new run is not stopped by it.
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
            // Task 5 is queued only when one of the id sets has not been filled yet. Task 6 below
            // is always queued. Both run on the two-thread pool alongside the main task.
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

            // A shut-down executor rejects execute(), so a fresh single-thread scheduler replaces
            // it before task 7 is queued.
            if (scheduler.isShutdown) {
                scheduler = Executors.newSingleThreadExecutor()
            }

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

            // The main work runs on the scheduler, so startUpdate returns without waiting for the
            // import to finish.
            scheduler.execute(ServiceStopTask(this, 7))

        } catch (e: Exception) {
            // Any failure during setup ends the run and clears the persisted updating state.
            broadcastStatus(0, getString(R.string.update_error_critical, e.message))
            finishUpdate(false)
            updating = false
            setUpdating(false)
        }
    }

    /**
     * This runs in two passes: first every needed VOD group exists, then films are hashed and
     * queued. The counters are single-element arrays so the caller sees the totals. Entries left
     * below batchSize stay in the lists for the caller to save. It returns false as soon as the
     * update must stop.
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
        if (filmsArray.isEmpty()) return shouldContinueUpdate()

        // First: ensure groups are present
        for (obj in filmsArray) {
            if (!shouldContinueUpdate()) return false
            val categoryId = obj.optString("category_id", "")
            // A category id that is not in categoriesMap files the film under "Outros".
            val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
            // The key combines playlist, category id, name and type. For example, playlist 3,
            // category "12" and name "Action" give "3_12_Action_VOD".
            val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_VOD"
            // add() returns false for a key seen before, so each group is looked up or created
            // once for as long as processedGroups is shared.
            if (processedGroups.add(groupKey)) {
                try {
                    var group = db.groupDao().findGroup(playlistRowId, categoryId, originalCategoryName, "VOD")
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
                    // Only groups with a positive id are mapped. Films in any other group are
                    // skipped in the second pass.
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
                // Entries without stream_id are skipped before they are counted or marked active.
                if (filmId == -1) continue

                activeFilmIds.add(filmId)
                totalCount[0]++ // total processed

                // Métadonnées / hash
                val tmdbId = AppUtils.extractTmdbId(obj)
                val newHash = AppUtils.buildMovieHash(tmdbId, obj)
                val existingHash = existingFilmsByActiveId[filmId]
                val hasContentChanged = AppUtils.hasContentChanged(existingHash, newHash)
                // An id in processedFilmIds that now has a TMDB id is rewritten even when its hash
                // is unchanged. It is removed afterwards, so this forced rewrite happens once per
                // id.
                val hasTmdbBefore = (processedFilmIds.contains(filmId) && tmdbId.isNotEmpty())

                // === conditions de mise à jour ===
                if (hasContentChanged || hasTmdbBefore) {
                    val categoryId = obj.optString("category_id", "")
                    val originalCategoryName = categoriesMap.getOrDefault(categoryId, "Outros")
                    val groupKey = "${playlistRowId}_${categoryId}_${originalCategoryName}_VOD"

                    val group = existingGroupsMap[groupKey]
                    val dbGroupId = group?.id

                    // A film without a mapped group still counts in totalCount, but in none of the
                    // inserted, updated or unchanged counters.
                    if (dbGroupId != null) {
                        val film = parseFilm(obj, userRowId, playlistRowId, dbGroupId)
                        // Having no stored hash means the film is new to this playlist, so it is
                        // inserted rather than updated.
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
                            contentId = filmId
                            userId = userRowId
                            playlistId = playlistRowId
                            this.hash = newHash
                            lastChecked = Date()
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
                if (pendingTotal >= batchSize) {
                    try {
                        db.runTransaction(
                            BatchSaveTask(filmsToInsert, db, filmsToUpdate, hashesToInsert, hashDao, 1)
                        )
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[Films] Erreur lors de la sauvegarde du lot", e)
                    }
                    // The lists are cleared whether or not the transaction succeeded, so a failed
                    // batch is not retried by this loop.
                    filmsToInsert.clear(); filmsToUpdate.clear(); hashesToInsert.clear()
                    Log.d("UpdateService", "[Films] Lot intermédiaire sauvegardé (total=${totalCount[0]}) - ajouts=${insertedCount[0]}, mises à jour=${updatedCount[0]}, inchangés=${unchangedCount[0]}")
                }

                // Progress broadcast occasionally
                if (totalCount[0] % 500 == 0) {
                    val denom = maxOf(1, if (totalForPct > 0) totalForPct else totalCount[0])
                    // Films map to 15..65 %. For example, 5000 of 10000 gives 5000*50/10000 = 25,
                    // plus 15, which is 40. With no known total the denominator is the count
                    // itself, so the result is always 65.
                    val pct = minOf(50, totalCount[0] * 50 / denom) + 15
                    reportProgress("films", pct, totalCount[0], service.getString(R.string.update_processing_films, totalCount[0]), if (totalForPct > 0) totalForPct else -1)
                }
            } catch (e: Exception) {
                Log.e("UpdateService", "[Films] Erreur lors du traitement d'un film", e)
            }
        }

        return shouldContinueUpdate()
    }


    /**
     * This follows the same two-pass flow as importFilms, with SERIE groups and series_id as the
     * key.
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
                        var group = db.groupDao().findGroup(playlistRowId, categoryId, originalCategoryName, "SERIE")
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
                            contentId = seriesId
                            userId = userRowId
                            playlistId = playlistRowId
                            this.hash = newHash
                            lastChecked = Date()
                        }
                        hashesToInsert.add(hashEntity)
                    }

                    if (hasTmdbBefore) {
                        processedSerieIds.remove(seriesId)
                    }
                }

                // Flush intermédiaire si nécessaire
                val currentPendingTotal = seriesToInsert.size + seriesToUpdate.size
                if (currentPendingTotal >= batchSize) {
                    try {
                        db.runTransaction(BatchSaveTask(seriesToInsert, db, seriesToUpdate, hashesToInsert, hashDao, 2))
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[Séries] Erreur lors de la sauvegarde du lot", e)
                    }
                    seriesToInsert.clear(); seriesToUpdate.clear(); hashesToInsert.clear()
                    Log.d("UpdateService", "[Séries] Lot intermédiaire sauvegardé (total=${totalCount[0]}) - ajouts=${insertedCount[0]}, mises à jour=${updatedCount[0]}, inchangées=${unchangedCount[0]}")
                }

                // Progress broadcast occasionally
                if (totalCount[0] % 500 == 0) {
                    val denom = maxOf(1, if (totalForPct > 0) totalForPct else totalCount[0])
                    // Series map to 35..65 %. For example, 2000 of 8000 gives 2000*30/8000 = 7,
                    // plus 35, which is 42.
                    val pct = minOf(30, totalCount[0] * 30 / denom) + 35
                    reportProgress("series", pct, totalCount[0], service.getString(R.string.update_processing_series, totalCount[0]), if (totalForPct > 0) totalForPct else -1)

                }
            } catch (e: Exception) {
                Log.e("UpdateService", "[Séries] Erreur lors du traitement d'une série", e)
            }
        }

        return shouldContinueUpdate()
    }

    // Méthode pour annuler WorkManager si nécessaire
    fun cancelAutoUpdateWork() {
        // Any failure while cancelling the scheduled work is only logged and does not propagate.
        try {
            val wm = r_2.H(applicationContext)
            wm.F("auto_update_followup")
            wm.E("auto_update_followup")
            wm.F("auto_update_work")
            wm.F("auto_update_chunked_by_type")
            wm.E("auto_update")
            wm.E("auto_update_daily_scheduled")
            val appContext = applicationContext
            // suppress_followup is written asynchronously with apply(), so it may not be on disk
            // when this method returns.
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
}
