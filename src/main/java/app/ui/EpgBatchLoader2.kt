package app.ui

import android.util.Log
import org.threeten.bp.LocalDate
import org.threeten.bp.Instant as EpochInstant
import org.threeten.bp.ZoneId as TimeZoneValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Boucle de chargement EPG asynchrone par lots :
 *  - épuise la file [pendingEntries], lot par lot (taille [EpgRepository2.batchSize]) ;
 *  - pour les entrées du lot restées sans résultat, charge en une seule fois (sur [Dispatchers.IO])
 *    tous leurs `tvg-id` ;
 *  - cède le thread (`yield`) dès que plus de [EpgRepository2.yieldIntervalMs] ms se sont écoulées ;
 *  - remonte chaque lot à l'UI via [onProgress] puis appelle [onDone], y compris après une erreur.
 */
internal class EpgBatchLoader2(
    private val pendingEntries: ArrayList<SimpleChannel>,
    private val loader: EpgRepository2,
    private val startTime: Long,
    private val endTime: Long,
    private val source: LocalDate,
    private val limit: Int,
    private val startTimeStr: String,
    private val endTimeStr: String,
    private val zone: TimeZoneValue,
    private val startOfDaySystem: EpochInstant,
    private val endOfDaySystem: EpochInstant,
    private val onProgress: (Map<String, EpgEntry>) -> Unit,
    private val onDone: () -> Unit
) {
    /**
     * Entries are removed from pendingEntries as each batch is taken, so any batch already taken
     * is not put back after an error or cancellation.
     */
    suspend fun run(scope: CoroutineScope) {
        var batchStart = System.currentTimeMillis()
        val allResults = mutableMapOf<String, EpgEntry>()

        try {
            while (scope.isActive && pendingEntries.isNotEmpty()) {
                // Clamping to the queue size keeps subList in range: batchSize 20 with 7 pending
                // takes all 7.
                val batchSize = minOf(loader.batchSize, pendingEntries.size)
                val batch = pendingEntries.take(batchSize)
                // Removing the batch before fetching ensures every pass shortens the queue.
                pendingEntries.subList(0, batchSize).clear()

                val batchResult = mutableMapOf<String, EpgEntry>()

                // ÉTAPE 1 : chargement principal du lot
                val m3uResult = EpgRepository2.fetchBatch(
                    loader, startTime, endTime, source, limit, batch
                )
                if (m3uResult.isNotEmpty()) {
                    allResults.putAll(m3uResult)
                    batchResult.putAll(m3uResult)
                }

                // Only entries whose id got no result in step 1 go on to the tvg-id fallback.
                val remaining = batch.filter { !m3uResult.containsKey(it.id) }

                // ÉTAPE 2 : repli en base pour les restants ayant un `tvg-id`
                val tvgIds = remaining.mapNotNull { it.tvgId }
                // Entries without a tvg-id get no result from this batch, and no IO switch is made
                // when none have one.
                if (tvgIds.isNotEmpty()) {
                    val dbResult = withContext(Dispatchers.IO) {
                        loadTvgSchedules(loader, startTime, tvgIds, startTimeStr, endTimeStr)
                    }
                    val mapped = EpgRepository2.mapSchedules(
                        loader, dbResult, remaining, zone, startOfDaySystem, endOfDaySystem, limit
                    )
                    allResults.putAll(mapped)
                    batchResult.putAll(mapped)

                    // ÉTAPE 3 : enregistrer les programmes obtenus pour ce lot
                    EpgRepository2.storeBatch(loader, startTime, endTime, source, limit, mapped)
                }

                // Rendu partiel incrémental : chaque lot est poussé immédiatement à l'UI
                if (batchResult.isNotEmpty()) {
                    // The UI receives only this batch's entries, never the accumulated allResults.
                    withContext(Dispatchers.Main) { onProgress(batchResult) }
                }

                // Céder périodiquement (~toutes les yieldIntervalMs ms) pour ne pas bloquer le thread UI
                val now = System.currentTimeMillis()
                // The interval is measured from the last yield. With 50 ms and 30 ms batches, the
                // yield happens after the second batch.
                if (now - batchStart > loader.yieldIntervalMs) {
                    yield()
                    batchStart = System.currentTimeMillis()
                }
            }

            // This is also reached when the loop stops because the scope is no longer active.
            withContext(Dispatchers.Main) { onDone() }

        } catch (e: Exception) {
            Log.e(loader.tag, "Erreur lors du chargement par lots", e)
            // onDone still runs after an error so the UI leaves its loading state.
            withContext(Dispatchers.Main) { onDone() }
        } finally {
            // This runs on every exit path, so a later load can start.
            loader.loadingInProgress.set(false)
        }
    }
}
