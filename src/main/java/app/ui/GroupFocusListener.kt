/*
 * Keeps group rows in two lists visually selected while they hold focus, and records this
 * listener's stamp in the owning adapter whenever its row gains focus. On focus gain, the channel
 * list passes the focused group's id to the adapter's callback. The films menu instead schedules a
 * deferred group load on the activity. Each new load cancels the previous pending one, and the
 * activity's pendingGroupLoad, pendingGroupId and pendingGroupTime always describe the most
 * recently scheduled load.
 */
package app.ui

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.View.OnFocusChangeListener
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

/**
 * kind 0 pairs with ChannelGroupAdapter and kind 1 with the films screen's group menu (FilmsAdapter). The casts in
 * onFocusChange rely on this pairing.
 */
class GroupFocusListener private constructor(
    @JvmField val kind: Int,
    @JvmField val stamp: Long,
    @JvmField val owner: RecyclerView.Adapter<*>,
    @JvmField val holder: RecyclerView.ViewHolder
) : OnFocusChangeListener {

    /**
     * The parameter order differs from the films constructor (stamp before holder), which keeps
     * the two constructor signatures distinct.
     */
    constructor(owner: ChannelGroupAdapter, stamp: Long, holder: GroupViewHolder3) : this(0, stamp, owner, holder)

    constructor(owner: FilmsAdapter, holder: FilmsAdapter.GroupHolder, stamp: Long) : this(1, stamp, owner, holder)

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val focusStamp = stamp
        val viewHolder = holder
        val adapter = owner

        // Only 0 takes the channel path, so any other kind value is treated as the films menu.
        when (kind) {
            0 -> {
                val groupAdapter = adapter as ChannelGroupAdapter
                val groupHolder = viewHolder as GroupViewHolder3
                view.isSelected = hasFocus
                if (hasFocus) groupAdapter.focusedStamp = focusStamp

                // Déclencher le callback quand le groupe obtient le focus
                if (hasFocus && groupAdapter.autoSelectOnFocus) {
                    // bindingAdapterPosition is NO_POSITION while a row is being removed or
                    // rebound, so both checks guard the index into groups.
                    val position = groupHolder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION && position < groupAdapter.groups.size) {
                        val group = groupAdapter.groups[position]
                        groupAdapter.onGroupFocused?.invoke(group.id)
                    }
                }
            }
            else -> {
                val gridAdapter = adapter as FilmsAdapter
                val rowHolder = viewHolder as FilmsAdapter.GroupHolder
                view.isSelected = hasFocus
                if (hasFocus) gridAdapter.focusedStamp = focusStamp

                // The container and the optional label follow focus too, so their selected-state
                // backgrounds and text colours switch along with the row.
                rowHolder.container.isSelected = hasFocus
                rowHolder.label?.isSelected = hasFocus

                // Déclencher le callback pour le menu intégré quand le groupe obtient le focus
                if (hasFocus && gridAdapter.autoLoadOnFocus) {
                    val position = rowHolder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION && position < gridAdapter.groups.size) {
                        val group = gridAdapter.groups[position] as GroupEntity
                        android.util.Log.d("FilmsGroupsAdapter", "Groupe focus (auto-charge): ${group.originalName} (ID: ${group.id})")
                        gridAdapter.focusCallback?.let { originalCallback ->
                            val customName = group.customName ?: group.originalName
                            // Any type other than "VOD" counts as series, so "SERIES" and "LIVE"
                            // both give "series".
                            val groupType = if (group.type == "VOD") "films" else "series"

                            val activity = originalCallback.activity
                            val groupName = customName
                            val groupType2 = groupType

                            android.util.Log.d("FilmsActivity", "📋 FOCUS Menu Intégré - Groupe: $groupName (Type: $groupType2) | Groupe actuel: ${activity.currentGroupName} (Type actuel: ${activity.currentGroupType})")

                            val nouveauType = activity.buildGroupKey(group.id, groupName, groupType)
                            val changementGroupe = activity.currentGroupKey
                            // When the focused group's key equals the current one, nothing is
                            // scheduled and any pending load is left in place.
                            if (nouveauType != changementGroupe) {
                                // Le chargement du groupe est différé pour ne pas recharger à chaque déplacement du focus
                                var tache = activity.pendingGroupLoad; if (tache != null) activity.groupLoadHandler.removeCallbacks(tache)
                                // The same uptime value is stored as pendingGroupTime and given to
                                // the task, which ties the activity's pending state to this
                                // particular task.
                                val nouvelId = SystemClock.uptimeMillis()
                                activity.pendingGroupId = group.id
                                activity.pendingGroupTime = nouvelId

                                val gp = group

                                tache = GroupLoadTask(activity, gp, nouvelId, groupName, groupType2)
                                activity.pendingGroupLoad = tache

                                // The load runs 600 ms after the last focus change that schedules
                                // it.
                                activity.groupLoadHandler.postDelayed(tache, 600)
                            }

                        }
                    }
                }


            }
        }
    }
}
