package app.ui

import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

/**
 * A group of the guide's group lists, opened. Even kinds (0, 2, 4) run when a group is clicked;
 * odd kinds (1, 3, 5) run 400 ms after a group took the focus and then clear the pending task.
 * The favourites group opens the favourite channels.
 */
class GroupTaskRunner(
    private val fragment: EpgFragment,
    private val group: GroupEntity,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        if (kind % 2 == 1) {
            fragment.pendingScrollRunnable = null
        }
        fragment.onGroupClick(group.id)
    }
}
