package app.ui

import androidx.lifecycle.lifecycleScope
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.launch

/** Group click handler: loads the programs of the clicked group in the view lifecycle scope. */
class GroupSelectHandler(
    private val fragment: EpgFragment,
    private val categoryId: Long,
    private val fromDay: Long,
    private val toDay: Long
) : (GroupEntity) -> Unit {
    override fun invoke(group: GroupEntity) {
        // The load is tied to the view lifecycle, so it is cancelled when the fragment's view is
        // destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.loadGroupPrograms(group, fromDay, toDay, categoryId) }
    }
}
