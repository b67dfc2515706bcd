package app.ui

import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

/**
 * Signale une erreur de base survenue pendant `loadEpgDataSilently` : libère la requête en cours si
 * c'est celle-ci, affiche l'erreur, remet [EpgFragment.isEpgLoading] à false et journalise.
 */
internal class EpgDbErrorReporter(private val fragment: EpgFragment, private val selectedKey: Long?, private val requestId: Long, private val error: Exception) {
    fun report() {
        val epgFragment = fragment
        // Libérer la requête en cours pour autoriser de nouveaux chargements
        if (epgFragment.cachedStartTime == selectedKey && epgFragment.cachedEndTime != null && epgFragment.cachedEndTime!! == requestId) {
            epgFragment.cachedStartTime = null
            epgFragment.cachedEndTime = null
        }

        epgFragment.state(ErrorState(epgFragment.getString(R.string.error_erreur_chargement_epg)))
        // Without this reset, no later load can start.
        epgFragment.isEpgLoading = false
        epgFragment.logEpgDebug("loadEpgDataSilently:dbError", "group=$requestId message=${error.message}")
    }
}
