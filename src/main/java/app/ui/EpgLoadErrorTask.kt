/*
 * Reports an EPG database load failure to the fragment and logs the group and message in both
 * branches.
 */
package app.ui

import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

class EpgLoadErrorTask(
    private val reportError: Boolean,
    private val fragment: EpgFragment,
    private val exception: Exception,
    private val groupId: Long
) {
    suspend fun run() {
        // When false, an ErrorState with the exception message is shown before the ERROR state;
        // the localized fallback is used if the message is null.
        if (reportError) {
            EpgFragment.applyLoadState(fragment, LoadState.ERROR)
        } else {
            fragment.updateUiState(
                ErrorState(
                    exception.message
                        ?: fragment.getString(R.string.error_erreur_chargement_epg)
                )
            )
            EpgFragment.applyLoadState(fragment, LoadState.ERROR)
        }
        fragment.logEpgDebug("requestingProgramGuideFor:dbError", "group=${groupId} message=${exception.message}")
    }
}
