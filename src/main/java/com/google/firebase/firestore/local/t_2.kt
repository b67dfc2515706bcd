package com.google.firebase.firestore.local

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.GroupNavigatorAdapter
import com.albevo.wave_iptv.entity.GroupEntity

/**
 * App code the minifier placed in this package (Firestore itself is not used here). Kind 4: a
 * group of the live player's navigator on which focus has rested; its channels are loaded. The
 * other kind scrolls a dialog's list to the row at index once the dialog is shown, and focuses it.
 */
class t_2 private constructor(
    private val kind: Int,
    private val target: Any?,
    private val group: GroupEntity?,
    private val name: String?,
    private val index: Int,
    private val list: RecyclerView?,
) : Runnable {

    constructor(adapter: GroupNavigatorAdapter, group: GroupEntity, name: String?, position: Int, kind: Int) :
        this(kind, adapter, group, name, position, null)

    constructor(index: Int, layoutManager: LinearLayoutManager, recyclerView: RecyclerView, items: List<*>) :
        this(if (index in items.indices) 1 else -1, layoutManager, null, null, index, recyclerView)

    override fun run() {
        when (kind) {
            4 -> {
                val adapter = target as GroupNavigatorAdapter
                val activity = adapter.tvPlayerActivity ?: return
                // Focus may have moved on since this was posted: only the still selected row opens.
                if (adapter.selectedPosition != index) return
                activity.loadChannelsForGroup(group!!.id)
            }
            1 -> {
                val layoutManager = target as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(index, 0)
                list!!.post { layoutManager.findViewByPosition(index)?.requestFocus() }
            }
            else -> {}
        }
    }
}
