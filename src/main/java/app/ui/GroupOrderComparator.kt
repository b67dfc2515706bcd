package app.ui

import com.albevo.wave_iptv.entity.GroupEntity

/**
 * Order of groups in the live lists: by their stored order, then by the name shown. [kind] tells
 * which list asks (0 menu, 4 initial load, 5 preload, 6 custom groups); all share the order. Kind 2
 * orders programmes instead, by their start.
 */
class GroupOrderComparator(val kind: Int = 0) : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        // Kind 2 orders a channel's programmes (the live player's list) by their start.
        if (first is EpgProgram && second is EpgProgram) {
            return first.timeRange.startMillis.compareTo(second.timeRange.startMillis)
        }
        val a = first as GroupEntity
        val b = second as GroupEntity
        val byOrder = a.order.compareTo(b.order)
        if (byOrder != 0) return byOrder
        return (a.customName ?: a.originalName ?: "").compareTo(b.customName ?: b.originalName ?: "", ignoreCase = true)
    }
}
