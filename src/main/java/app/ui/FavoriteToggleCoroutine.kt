/*
 * Toggles a channel's favorite state: the fragment's action runs on IO, and a null result is
 * treated as failure and shows a toast; any other result launches the fragment's update routine on
 * IO in the view lifecycle scope.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FavoriteToggleCoroutine {

    suspend fun FavoriteToggleCoroutine(
        userId: Long,
        playlistId: Long,
        fragment: EpgFragment,
        request: FavoriteRequest
    ) {
        val newIsFav = withContext(Dispatchers.IO) {
            fragment.FavoriteActionCoroutine(userId, playlistId, request)
        } as Boolean?

        if (!fragment.isAdded) return

        // requireContext is only reached after the isAdded check above.
        if (newIsFav == null) {
            Toast.makeText(
                fragment.requireContext(),
                R.string.error_favorite_action,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Launched rather than awaited, so this function returns before the update runs, and the
        // job is cancelled when the view lifecycle ends.
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            fragment.FavoriteUpdateCoroutine(
                newIsFavorite = newIsFav,
                userId = userId,
                playlistId = playlistId,
                channelId = request.channelId
            )
        }
    }
}
