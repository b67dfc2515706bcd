package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * Shows a saved favourite change: the group counts are refreshed and, while Favourites is the
 * group shown, its channel list is reloaded so an added channel appears and a removed one goes.
 */
fun ApplyFavoriteChange(fragment: EpgFragment, wasFavorite: Boolean, userId: Long, playlistId: Long) {
    if (!fragment.isAdded) return
    fragment.refreshGroupCountsSmoothly()
    if (fragment.favoritesActive) {
        fragment.loadFavoriteChannels(fragment.currentDate, false)
    } else {
        fragment.refreshProgramsUI()
    }
}
