package customgroups

import com.albevo.wave_iptv.entity.GroupEntity

/** One custom group with the number of items placed in it. */
data class GroupSummary(@JvmField val group: GroupEntity, @JvmField val itemCount: Int)
