/*
 * Reads a group from the database and passes its display name to ResumeGroupScroll on the main
 * thread. When the group is missing, or the query throws, the error is only logged and nothing is
 * resumed.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupNameResolver(
    private val fragment: EpgFragment,
    private val groupId: Long?
) {
    /**
     * The DAO query runs on the caller's dispatcher; only the ResumeGroupScroll call is switched
     * to Dispatchers.Main.
     */
    suspend fun resolve() {
        try {
            // Extraire les détails du groupe depuis la requête DB
            val groupDetails = fragment.database.groupDao().findById(groupId ?: -1L)

            if (groupDetails != null) {
                // Déterminer le nom à afficher
                val groupName = groupDetails.customName ?: groupDetails.originalName

                withContext(Dispatchers.Main) {
                    // A null groupId was queried as -1L, so the same -1L is passed on here.
                    ResumeGroupScroll(fragment, groupId ?: -1L, groupName).resume()
                }
            } else {
                Log.w("com.albevo.wave_iptv.EpgFragment", "onResume: Impossible de trouver les détails pour groupId $groupId dans la DB.")
                withContext(Dispatchers.Main) {
                    Unit
                }
            }

        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "onResume: Erreur lors de la récupération du nom du groupe $groupId", e)
            withContext(Dispatchers.Main) {
                Unit
            }
        }
    }
}
