/*
 * The adapter keeps two fields, the summary list and one selected id. submitList and
 * setSelectedGroupId each rebind every row through notifyDataSetChanged. onBindViewHolder derives
 * each row's name, count, colour mark and activated state from those two fields. Clicks and long
 * presses pass only the group's id on to the callbacks given at construction.
 */
package app.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import customgroups.GroupSummary

/**
 * The custom groups of one section. A click selects the group, a long press opens its actions;
 * the selected group's row is marked.
 */
class GroupListAdapter(
    private val onGroupSelected: (GroupSelectionResult) -> Unit,
    private val onGroupLongPressed: (Long) -> Unit
) : RecyclerView.Adapter<GroupViewHolder>() {

    private var groups: List<GroupSummary> = emptyList()
    private var selectedGroupId: Long? = null

    fun submitList(list: List<GroupSummary>) {
        groups = list
        notifyDataSetChanged()
    }

    fun setSelectedGroupId(groupId: Long?) {
        // Setting the same id again skips a full rebind.
        if (selectedGroupId == groupId) return
        selectedGroupId = groupId
        notifyDataSetChanged()
    }

    /** Null when the group is not in the list. */
    fun positionOfGroup(groupId: Long): Int? =
        groups.indexOfFirst { it.group.id == groupId }.takeIf { it >= 0 }

    override fun getItemCount(): Int = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder =
        GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_custom_group_row, parent, false))

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val summary = groups[position]
        val group = summary.group
        // A null or blank custom name falls back to the original name.
        holder.primaryView.text = group.customName?.takeIf { it.isNotBlank() } ?: group.originalName
        holder.secondaryView.text = summary.itemCount.toString()
        // The colour string is trimmed before parsing. Null, blank or text that parseColor rejects
        // with IllegalArgumentException gives no colour, and the mark is drawn transparent.
        val color = try {
            if (group.accentColor.isNullOrBlank()) null else Color.parseColor(group.accentColor!!.trim())
        } catch (e: IllegalArgumentException) {
            null
        }
        holder.colorView.setBackgroundColor(color ?: Color.TRANSPARENT)
        // Only the row whose id equals the selected id is activated; with a null selection, no row
        // is.
        holder.itemView.isActivated = group.id == selectedGroupId
        holder.itemView.setOnClickListener { onGroupSelected(GroupSelectionResult(group.id)) }
        holder.itemView.setOnLongClickListener {
            onGroupLongPressed(group.id)
            // Returning true consumes the long press, so no click is also delivered.
            true
        }
    }
}
