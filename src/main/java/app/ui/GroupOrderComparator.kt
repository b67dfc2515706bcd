package app.ui

import com.albevo.wave_iptv.entity.GroupEntity

/**
 * Order of groups in the live lists: by their stored order, then by the name shown. [kind] tells
 * which list asks (0 menu, 4 initial load, 5 preload, 6 custom groups); all share the order.
 */
class GroupOrderComparator(val kind: Int = 0) : Comparator<GroupEntity> {
    override fun compare(a: GroupEntity, b: GroupEntity): Int {
        val byOrder = a.order.compareTo(b.order)
        if (byOrder != 0) return byOrder
        return (a.customName ?: a.originalName ?: "").compareTo(b.customName ?: b.originalName ?: "", ignoreCase = true)
    }
}
