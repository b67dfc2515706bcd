package app.groups

import com.albevo.wave_iptv.entity.GroupEntity

/** Receives the custom group chosen in a group picker. */
fun interface GroupSelectListener {
    fun invoke(group: GroupEntity)
}
