/*
 * Feeds a RecyclerView with one row per GroupEntity, showing its name, an optional accent bar for
 * custom groups and a cached item count. The adapter keeps the current group list and the selected
 * group id as mutable state. The update methods replace the list, drop a selection whose id has
 * vanished, then notify the view. onBindViewHolder then redraws each row from the list, the
 * selected id and GroupCountCache. Click, focus and key handling are passed to listener objects
 * that receive the holder or the adapter itself.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.FocusKeyListener
import app.customgroups.MultiClickListener
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

class ChannelGroupAdapter(
    val context: Context,
    val fragment: EpgFragment,
    var groups: List<GroupEntity>, // var pour mise à jour silencieuse
    var onGroupSelected: (Long) -> Unit,
    val onDeselect: (() -> Unit)?,
    val showCounts: Boolean = true,
    val onGroupFocused: ((Long) -> Unit)? = null,
    val enableFocusHighlight: Boolean = true
) : RecyclerView.Adapter<AccentGroupViewHolder>() {

    /** The guide's group list built with group callbacks; a click opens the group. */
    constructor(
        context: Context,
        lifecycleOwner: EpgFragment,
        initialGroups: List<GroupEntity>,
        onGroupClick: (GroupEntity) -> Unit,
        onGroupLongClick: (GroupEntity) -> Unit,
        onFamilyPinUnlockSuccess: () -> Unit
    ) : this(context, lifecycleOwner, initialGroups, {}, null) {
        onGroupSelected = { id -> groups.find { it.id == id }?.let(onGroupClick) }
    }

    /**
     * Reports the group's own id as the item id, and RecyclerView.NO_ID for any position outside
     * the current list.
     */
    override fun getItemId(position: Int): Long {
        return if (position in 0 until groups.size) groups[position].id else RecyclerView.NO_ID
    }

    /**
     * Each group id becomes its own view type, so the RecyclerView pool only reuses a holder for a
     * row with the same type.
     */
    override fun getItemViewType(position: Int): Int {
        if (position in 0 until groups.size) {
            val id = groups[position].id
            // Ids are reduced modulo Int.MAX_VALUE to fit an Int: id 5 gives type 5, and id
            // Int.MAX_VALUE + 3 gives type 3, sharing a type with id 3.
            return (id % Int.MAX_VALUE.toLong()).toInt()
        }
        return 0
    }

    /**
     * Null means no row is highlighted; onBindViewHolder compares each row's id against this
     * value.
     */
    var selectedGroupId: Long? = null

    /** Uptime stamp of the row that last took focus. */
    var focusedStamp: Long = -1L

    /** A focused row reports its group through onGroupFocused. */
    var autoSelectOnFocus: Boolean = true

    // Change la sélection et rafraîchit les items concernés
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedGroup(groupId: Long?) {
        // Both positions are looked up before the field changes, so the previous row can still be
        // found and redrawn unselected. Example: id 7 at position 2 replaced by id 9 at position 4
        // refreshes rows 2 and 4 only.
        if (groupId != selectedGroupId) {
            val oldPosition = findPosition(selectedGroupId)
            val newPosition = findPosition(groupId)
            selectedGroupId = groupId

            // Rafraîchir seulement les items concernés
            oldPosition?.let { notifyItemChanged(it) }
            newPosition?.let { notifyItemChanged(it) }

            Log.d("ChannelGroupAdapter", "Groupe sélectionné mis à jour programmatiquement: $groupId")
        }
    }

    /**
     * Returns null both for a null id and for an id missing from the list, so callers can skip
     * notifying.
     */
    fun findPosition(groupId: Long?): Int? {
        if (groupId == null) return null
        return groups.indexOfFirst { it.id == groupId }.takeIf { it != -1 }
    }

    fun selectGroup(groupId: Long) = selectGroupById(groupId)

    fun positionOf(groupId: Long): Int = findPositionById(groupId)

    fun getPositionForGroup(groupId: Long): Int = findPositionById(groupId)

    // Position du groupe dans la liste, -1 si absent
    fun findPositionById(groupId: Long): Int {
        return groups.indexOfFirst { it.id == groupId }
    }

    override fun getItemCount() = groups.size

    /** The groups shown, under the name the guide's focus task reads. */
    val items: List<GroupEntity> get() = groups

    /** The guide callbacks' name for [updateGroups]. */
    fun submitGroups(newGroups: List<GroupEntity>) = updateGroups(newGroups)

    /**
     * The selection survives a list replacement only if its id is still present; otherwise it is
     * cleared before every row is rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateGroups(newGroups: List<GroupEntity>) {
        // Sauvegarder la position du groupe sélectionné avant la mise à jour
        val oldPosition = findPosition(selectedGroupId)

        // Mettre à jour la liste
        groups = newGroups

        // Vérifier si le groupe actuellement sélectionné est toujours dans la liste mise à jour
        if (selectedGroupId != null) {
            val stillExists = newGroups.any { it.id == selectedGroupId }
            if (!stillExists) {
                // Si le groupe sélectionné n'existe plus, réinitialiser la sélection
                selectedGroupId = null
            }
        }

        val newSelectedPosition = findPosition(selectedGroupId)

        // Notifier que la liste a changé
        notifyDataSetChanged()

        Log.d("ChannelGroupAdapter", "Groupes mis à jour : ${newGroups.size} groupes.")
    }

    // Met à jour les groupes et les compteurs en une seule opération
    fun updateGroupsAndCounts(newGroups: List<GroupEntity>, newCounts: Map<Long, Int>) {
        // The replacement list is assigned before the selection check, so the check runs against
        // the new groups.
        val oldPosition = findPosition(selectedGroupId)

        // Mise à jour silencieuse
        groups = newGroups

        if (selectedGroupId != null && !newGroups.any { it.id == selectedGroupId }) {
            Log.d("ChannelGroupAdapter", "Le groupe sélectionné ($selectedGroupId) n'est plus dans la liste. Déselection.")
            selectedGroupId = null
        }

        val newPosition = findPosition(selectedGroupId)

        // Mettre à jour le cache des compteurs
        try {
            // Counts go into the shared GroupCountCache, not into the adapter. Any exception while
            // storing them is swallowed, and the full refresh below still runs.
            newCounts.forEach { (id, count) ->
                GroupCountCache.putCount(count, id)
            }
        } catch (e: Exception) {
            // Ignore
        }

        // Notification unique
        notifyDataSetChanged()
    }

    /**
     * The adapter keeps no counts of its own, so rebinding every row is how the new cache values
     * reach the screen.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateCounts(newCounts: HashMap<Long, Int>) {
        try {
            // Toujours mettre à jour le cache
            newCounts.forEach { (id, count) ->
                GroupCountCache.putCount(count, id)
            }
        } catch (e: Exception) {
            // Ignore
        }

        // Rafraîchir tous les items
        if (groups.isNotEmpty()) {
            notifyItemRangeChanged(0, groups.size)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun selectGroupById(groupId: Long) {
        val position = findPositionById(groupId)
        // Unlike setSelectedGroup, an id missing from the current list is only logged and leaves
        // the selection unchanged.
        if (position != -1) {
            setSelectedGroup(groupId)
        } else {
            Log.w("ChannelGroupAdapter", "setSelectedGroupById: Groupe avec ID $groupId non trouvé dans la liste actuelle.")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccentGroupViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.drawer_group_item_tv, parent, false)
        return AccentGroupViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: AccentGroupViewHolder, position: Int) {
        // Guards against a bind call for a position beyond the current list size, for example
        // right after the list was replaced.
        if (position !in 0 until groups.size) {
            Log.e("ChannelGroupAdapter", "Position invalide: $position, taille: ${groups.size}")
            return
        }

        val group = groups[position]
        val groupId = group.id
        val displayName = group.customName ?: group.originalName

        // Holders are reused, so listeners and the selected flag are reset before this row's
        // values are applied.
        holder.itemView.setOnClickListener(null)
        holder.itemView.onFocusChangeListener = null
        holder.itemView.setOnKeyListener(null)

        holder.itemView.isSelected = false

        // Nom
        holder.groupName.text = displayName

        // Accent custom / classic
        holder.accentView?.let { v ->
            if (group.isCustom) {
                // A blank or missing accent gives null and hides the bar (INVISIBLE keeps its
                // space). A value that fails to parse falls back to a fixed color. Non-custom
                // groups remove the bar entirely (GONE).
                val color = group.accentColor
                    ?.takeIf { it.isNotBlank() }
                    ?.let { runCatching { Color.parseColor(it) }.getOrElse { Color.parseColor("#FFB300") } }
                if (color != null) {
                    v.visibility = View.VISIBLE
                    v.setBackgroundColor(color)
                } else {
                    v.visibility = View.INVISIBLE
                }
            } else {
                v.visibility = View.GONE
            }
        }

        // Compteur / overlay
        val count = GroupCountCache.getCount(groupId)
        // A negative value from the cache hides the badge but keeps its layout space.
        if (count >= 0) {
            holder.groupCount.text = count.toString()
            holder.groupCount.visibility = View.VISIBLE
        } else {
            holder.groupCount.visibility = View.INVISIBLE
        }

        // Sélection
        holder.itemView.isSelected = (selectedGroupId == groupId)

        // Clic groupe
        val multiClickListener = MultiClickListener(holder, this)
        // The click listener receives the holder and this adapter, so it can read the bound
        // position and selection state.
        holder.itemView.setOnClickListener(multiClickListener)

        // A new focus listener is attached on every bind, carrying this row's group id.
        holder.itemView.onFocusChangeListener = GroupFocusListener(
            this,
            groupId,
            holder
        )

        // Flèches latérales
        holder.itemView.setOnKeyListener(FocusKeyListener(this))
    }

    /** The guide hosting the list (the key listener's name for [fragment]). */
    val epgFragment: EpgFragment get() = fragment

    /** True while the list's up, down and right keys drive the guide's channels. */
    var channelsFocused: Boolean = false

    /** Run on LEFT (the deselect callback). */
    val onLeftPressed: (() -> Unit)? get() = onDeselect
}
