/*
 * Looks up a group by id through the fragment's group DAO, using -1 when the id is null.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

class GroupByIdLoader(val fragment: EpgFragment, val groupId: Long?) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return fragment.database.groupDao().findById(groupId ?: -1L)
    }
}
