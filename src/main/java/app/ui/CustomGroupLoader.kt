/*
 * Loads a profile's custom "LIVE" groups for one playlist from the fragment's database and sorts
 * them with GroupOrderComparator(6). On any throwable it logs and returns null, so callers must
 * treat null as a load error, not as an empty list.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

public class CustomGroupLoader(
    private val fragment: EpgFragment,
    private val playlistId: Long,
    private val profileId: Long,
) {

    public suspend fun load(): List<GroupEntity>? {
        try {
            val groups = fragment.database.groupDao().listCustomByUserPlaylistType(profileId, playlistId, "LIVE")
            return groups.sortedWith(GroupOrderComparator(6))
        } catch (        ignored: Throwable) {
            Log.e(
                "com.albevo.wave_iptv.EpgFragment",
                "performEpgAddToCustomGroup: unable to load custom groups",
                ignored,
            )
            return null
        }
    }
}
