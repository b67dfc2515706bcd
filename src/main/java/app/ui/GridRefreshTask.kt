package app.ui

import com.albevo.wave_iptv.ProgramGuideGridView

/**
 * Tâche postée sur la grille : mode 0, rafraîchit l'adaptateur s'il s'agit d'un [GridAdapter] ;
 * sinon, rafraîchit la grille elle-même.
 */
internal class GridRefreshTask(private val grid: ProgramGuideGridView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // With a null or other adapter, mode 0 does nothing, and the grid is not refreshed
                // either.
                val adapter = grid.adapter as? GridAdapter
                adapter?.updateChannelBackgrounds()
            }
            else -> {
                grid.refreshGrid()
            }
        }
    }
}
