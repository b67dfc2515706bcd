package app.ui

import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

/** Opens [group] in the guide once its favourites check is done (kind 0). */
class GroupSelectCallback(
    private val fragment: EpgFragment,
    private val group: GroupEntity,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (fragment.isAdded) fragment.onGroupClick(group.id)
    }
}
