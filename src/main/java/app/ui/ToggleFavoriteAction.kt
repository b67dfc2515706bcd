/*
 * Toggles a channel's favourite state for one user and playlist: it deletes or inserts the row,
 * shows a toast, refreshes the favourites count and applies the change to the UI. favoriteSaved
 * tracks success. The catch block resets it, so any exception, even after the write, makes finally
 * refresh the programme UI.
 */
package app.ui

import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ToggleFavoriteAction(
    fragment: EpgFragment,
    wasFavorite: Boolean,
    userId: Long,
    playlistId: Long,
    channelId: Int
) {
    var favoriteSaved = false
    try {
        val db = fragment.database
        val chaineDao = db.chaineFavoriteDao()

        // wasFavorite is the state before the toggle, so true removes the favourite.
        if (wasFavorite) {
            chaineDao.deleteFavorite(channelId.toLong(), userId, playlistId)
        } else {
            val newFav = ChaineFavoriteEntity(userId, playlistId, channelId.toLong())
            chaineDao.insert(newFav)
        }

        val toastMessageRes = if (wasFavorite) R.string.favorite_removed else R.string.favorite_added
        favoriteSaved = true
        withContext(Dispatchers.Main) {
            fragment.showFavoriteToast(toastMessageRes)
        }

        try {
            // Errors from the count refresh are swallowed, so they do not reach the outer catch or
            // trigger the UI refresh.
            GroupCountCache.refreshFavoritesCount(userId, playlistId, fragment.database)
        } catch (e: Exception) {
            // Le rafraîchissement du compteur est ignoré en cas d'erreur
        }

        withContext(Dispatchers.Main) {
            ApplyFavoriteChange(fragment, wasFavorite, userId, playlistId)
        }
    } catch (favError: Exception) {
        favoriteSaved = false
        Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur DAO favori pour channelId=$channelId", favError)
    } finally {
        // Rafraîchir l'affichage si le favori n'a pas été enregistré
        if (!favoriteSaved) {
            // UI work is switched to the main thread here, as elsewhere in this function.
            withContext(Dispatchers.Main) { fragment.refreshProgramsUI() }
        }
    }
}
