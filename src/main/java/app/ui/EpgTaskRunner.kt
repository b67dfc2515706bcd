package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * A guide task posted to the fragment's view. Kind 3: the favourites group was removed while it
 * was selected, so the first group left in the list is opened.
 */
class EpgTaskRunner(private val kind: Int, private val fragment: EpgFragment) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        if (kind == 3) {
            fragment.favoritesGroupSelected = false
            val first = fragment.epgGroupAdapter?.groups?.firstOrNull() ?: return
            fragment.onGroupClick(first)
        }
    }
}
