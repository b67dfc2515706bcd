/*
 * Runs a full guide reload: it may move to a new date, then refreshes CacheRegistry, clears the
 * grid, loads channels, waits 400 ms and loads programmes. isLoading stays true for the whole run
 * and is reset in finally, even on failure. Exceptions are logged, not rethrown.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun LoadEpgSequence(
    fragment: EpgFragment,
    dateTime: Long,
    activeOnly: Boolean,
    categoryId: Long?,
    filterType: org.threeten.bp.LocalDate,
    restoreState: Boolean,
    sort: Long,
    showProgress: Boolean,
    searchQuery: String?,
) {
    try {
        fragment.isLoading = true

        // -1 means keep the current date: no selection, header update, saving or scrolling.
        if (dateTime != -1L) {
            fragment.selectDate(dateTime)
            fragment.updateDateHeader(dateTime, null)
            try {
                // Failing to save the date does not stop the reload.
                EpgPreferences.saveDateTime(dateTime)
            } catch (e: Exception) {
                // Erreur d'enregistrement de la date ignorée
            }
            withContext(Dispatchers.Main) {
                fragment.scrollToDate(dateTime)
            }
        }

        CacheRegistry.refresh()

        // The grid is cleared before channels load, so old rows are not mixed with new ones.
        fragment.resetGrid()
        withContext(Dispatchers.Main) {
            fragment.loadChannels(activeOnly, categoryId, dateTime, filterType)
        }

        // Programmes are requested only 400 ms after loadChannels returns.
        delay(400L)

        withContext(Dispatchers.Main) {
            fragment.loadPrograms(dateTime, activeOnly, categoryId, restoreState, sort, showProgress, searchQuery)
        }
    } catch (epgError: Exception) {
        // Les erreurs de chargement EPG sont journalisées
        Log.e("LoadEpgSequence", "EPG load failed", epgError)
    } finally {
        fragment.isLoading = false
    }
}
