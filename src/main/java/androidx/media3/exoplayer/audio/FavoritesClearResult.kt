package androidx.media3.exoplayer.audio

import app.ui.FavoritesPanelManager
import app.ui.FavoritesTask

/**
 * App code the minifier placed in this package. Kind 4: the result of clearing every favourite
 * reaches the live player's favourites panel on the main thread; the list is reloaded on success,
 * and an error toast is shown otherwise.
 */
class FavoritesClearResult(private val kind: Int, private val target: Any?, private val success: Boolean) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                val manager = target as FavoritesPanelManager
                if (manager.activity.isFinishing || manager.activity.isDestroyed) return
                if (success) manager.scheduleRefresh() else FavoritesTask(manager, 2).run()
            }
            else -> {}
        }
    }
}
