/*
 * Drives five kinds of settings lists from one RecyclerView adapter: channel visibility rows,
 * group tabs, plain text options, subtitle colours and subtitle text options. The constructor used
 * sets the kind, which fixes the item type expected in items and what listener holds. Most
 * overrides switch on that kind. Selection lives in selectedPosition. updateSelection sends a
 * SELECTION payload that kind 0 applies without a full rebind. setSelectedPosition always forces
 * full rebinds.
 */
package app.ui

import app.text.LogMessageBuilder
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat as ColorUtils
import app.customgroups.FocusChangeListener
import app.customgroups.FocusDispatcher
import app.customgroups.FocusKeyListener
import app.customgroups.MultiClickListener
import com.oscar.flix.R
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.entity.GroupEntity

class SelectionListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the list kind, from 0 to 4, and it is fixed for the adapter's life. It is separate
     * from RecyclerView's per-row view type.
     */
    private val viewType: Int
    @JvmField val items: ArrayList<Any>
    /**
     * For kind 2 this holds an (Int) -> Unit click callback. For kinds 0 and 1 it holds the
     * hosting fragment, and for kinds 3 and 4 a PinDialogState. It is cast where it is used.
     */
    val listener: Any
    /**
     * For kinds 0 to 2 this is an adapter position, starting at -1 for kind 0 and 0 for kind 1.
     * Kinds 3 and 4 compare it with item ids instead, so there it holds an id.
     */
    @JvmField var selectedPosition: Int
    /** Kind 0: the channel visibility list that hosts this adapter (its rows' switches reach it). */
    @JvmField var fragment: Any? = null

    constructor(items: ArrayList<Any>, selectedPosition: Int, onItemClick: (Int) -> Unit) {
        this.viewType = 2
        this.items = items
        this.selectedPosition = selectedPosition
        this.listener = onItemClick
    }

    constructor(items: ArrayList<out Any>, listener: ChannelVisibilityManagementFragment) {
        this.viewType = 1
        @Suppress("UNCHECKED_CAST")
        this.items = items as ArrayList<Any>
        this.selectedPosition = 0
        this.listener = listener
        // Stable ids require getItemId to return a distinct id per row, which it takes from
        // GroupEntity.id here.
        setHasStableIds(true)
    }

    constructor(items: ArrayList<out Any>, listener: ChannelVisibilityListFragment) {
        this.viewType = 0
        @Suppress("UNCHECKED_CAST")
        this.items = items as ArrayList<Any>
        this.selectedPosition = -1
        this.listener = listener
        this.fragment = listener
        setHasStableIds(true)
    }

    /**
     * This constructor differs from the kind 3 one only by the extra flags argument, which is what
     * selects kind 4.
     */
    constructor(items: ArrayList<Any>, selectedPosition: Int, listener: PinDialogState, flags: Byte) {
        this.viewType = 4
        this.items = items
        this.selectedPosition = selectedPosition
        this.listener = listener
        setHasStableIds(true)
    }

    constructor(items: ArrayList<Any>, selectedPosition: Int, listener: PinDialogState) {
        this.viewType = 3
        this.items = items
        this.selectedPosition = selectedPosition
        this.listener = listener
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        // Every kind counts all items.
        return when (viewType) {
            0 -> items.size
            1 -> items.size
            2 -> items.size
            3 -> items.size
            else -> items.size
        }
    }

    override fun getItemId(position: Int): Long {
        return when (viewType) {
            0 -> {
                // Out-of-range positions give -1 instead of throwing; kind 1 below does the same.
                if (position !in items.indices) return -1L
                (items[position] as ChannelVisibilityItem).id
            }
            1 -> {
                if (position !in items.indices) return -1L
                (items[position] as GroupEntity).id
            }
            // Kinds 3 and 4 index items without a range check. Kind 2 falls through to the default
            // id and does not enable stable ids.
            3 -> (items[position] as SubtitleColorItem).id.toLong()
            4 -> (items[position] as SubtitleOptionItem).id.toLong()
            else -> super.getItemId(position)
        }
    }

    override fun onCreateViewHolder(
        group: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // This switches on the adapter's kind, not the viewType argument, so each adapter builds
        // one holder type. The holders for kinds 0, 3 and 4 receive the adapter itself.
        return when (this.viewType) {
            0 -> {
                val view = LogMessageBuilder.inflate(
                    group,
                    R.layout.item_channel_visibility,
                    group,
                    false
                )
                ChannelVisibilityHolder(this, view)
            }
            1 -> {
                val view = LogMessageBuilder.inflate(
                    group,
                    R.layout.item_tab_group_management,
                    group,
                    false
                )
                TabViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(group.context)
                    .inflate(R.layout.dialog_selector_item, group, false)
                OptionViewHolder(view)
            }
            3 -> {
                val view = LogMessageBuilder.inflate(
                    group,
                    R.layout.item_subtitle_color_option,
                    group,
                    false
                )
                SubtitleColorViewHolder(this, view)
            }
            else -> {
                val view = LogMessageBuilder.inflate(
                    group,
                    R.layout.item_subtitle_text_option,
                    group,
                    false
                )
                OptionViewHolder2(this, view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                holder as ChannelVisibilityHolder
                val item = items[position] as ChannelVisibilityItem
                val isSelected = position == selectedPosition
                holder.nameText.text = item.name
                holder.hiddenText.visibility = if (item.hidden) View.VISIBLE else View.GONE
                holder.hiddenText.text = holder.itemView.context.getString(R.string.channel_status_hidden)
                // The old listener is removed before isChecked is set. Otherwise a recycled row's
                // previous listener would fire for this programmatic change.
                holder.visibilitySwitch.setOnCheckedChangeListener(null)
                // The switch shows visibility, so it is on when the channel is not hidden.
                holder.visibilitySwitch.isChecked = !item.hidden
                holder.visibilitySwitch.setOnCheckedChangeListener(
                    CheckedChangeListener(
                        holder,
                        0
                    )
                )
                holder.itemView.setOnClickListener(
                    com.google.android.material.datepicker.l_2(
                        holder,
                        2
                    )
                )
                holder.itemView.setOnLongClickListener(
                    FilmLongClickListener(holder, 0)
                )
                holder.itemView.setOnKeyListener(
                    FocusKeyListener(holder, 6)
                )
                holder.itemView.setOnFocusChangeListener(
                    FocusDispatcher(holder, 7)
                )
                holder.selectionIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE
                holder.itemView.isSelected = isSelected
                val primaryTextColor = ColorUtils.getColor(holder.itemView.context, R.color.Settings_text_primary)
                val secondaryTextColor = ColorUtils.getColor(holder.itemView.context, R.color.Settings_text_secondary)
                // Hidden channels keep their row but use the secondary text colour.
                holder.nameText.setTextColor(if (item.hidden) secondaryTextColor else primaryTextColor)
            }
            1 -> {
                holder as TabViewHolder
                // Out-of-range positions leave the recycled row as it was.
                if (position >= 0 && position < items.size) {
                    val entity = items[position] as GroupEntity
                    val customName = entity.customName
                    // A null or empty custom name falls back to the original group name.
                    val name = if (customName != null && customName.isNotEmpty()) customName else entity.originalName
                    holder.tabLabel.text = name
                    val isSelected = position == selectedPosition
                    val tabLabel = holder.tabLabel
                    // The selected tab gets the indicator drawable as its foreground and the
                    // accent colour; other tabs clear the foreground.
                    if (isSelected) {
                        tabLabel.foreground = ColorUtils.getDrawable(holder.itemView.context, R.drawable.selected_indicator)
                        tabLabel.setTextColor(ColorUtils.getColor(holder.itemView.context, R.color.Settings_accent_color))
                    } else {
                        tabLabel.foreground = null
                        tabLabel.setTextColor(ColorUtils.getColor(holder.itemView.context, R.color.Settings_text_secondary))
                    }
                    holder.itemView.isSelected = isSelected
                    holder.itemView.setOnClickListener(MultiClickListener(this, holder, 8))
                    holder.itemView.setOnFocusChangeListener(FocusChangeListener(this, holder, 2))
                }
            }
            2 -> {
                holder as OptionViewHolder
                // Kind 2 items must be CharSequence values.
                holder.optionText.text = items[position] as CharSequence
                holder.itemView.isFocusable = true
                holder.itemView.isFocusableInTouchMode = true
                if (position == selectedPosition) {
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_checked_wave)
                } else {
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_unchecked_wave)
                }
                @Suppress("UNCHECKED_CAST")
                val onItemClick = listener as (Int) -> Unit
                // The click passes the position captured at this bind to the callback.
                holder.itemView.setOnClickListener { onItemClick(position) }
            }
            3 -> {
                holder as SubtitleColorViewHolder
                val item = items[position] as SubtitleColorItem
                // Selection here matches by colour id: for example, selectedPosition 3 checks the
                // item whose id is 3, whatever its row.
                val isSelected = item.id == selectedPosition
                holder.label.setText(item.labelRes)
                val swatch = holder.swatch
                // Keep rounded shape backgrounds by tinting the drawable instead of replacing it
                if (swatch.background is GradientDrawable) {
                    (swatch.background.mutate() as GradientDrawable).setColor(item.color)
                } else {
                    // Any other background is replaced by a plain colour fill.
                    swatch.setBackgroundColor(item.color)
                }
                holder.checkmark.visibility = if (isSelected) View.VISIBLE else View.GONE
                // A focused row keeps the selected state even when it is not the chosen colour;
                // kind 4 below does the same.
                holder.itemView.isSelected = isSelected || holder.itemView.isFocused
            }
            else -> {
                holder as OptionViewHolder2
                val item = items[position] as SubtitleOptionItem
                val isSelected = item.id == selectedPosition
                holder.label.setText(item.label)
                holder.checkmark.visibility = if (isSelected) View.VISIBLE else View.GONE
                holder.itemView.isSelected = isSelected || holder.itemView.isFocused
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        when (viewType) {
            0 -> {
                holder as ChannelVisibilityHolder
                // A SELECTION payload updates only the indicator and the selected state, and
                // leaves text and listeners alone. Any other payload set goes through super, which
                // does the full bind.
                if (payloads.isNotEmpty() && payloads.contains(SelectionMode.SELECTION)) {
                    val isSelected = position == selectedPosition
                    holder.selectionIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE
                    holder.itemView.isSelected = isSelected
                } else {
                    super.onBindViewHolder(holder, position, payloads)
                }
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    /** Kind 0: the row being moved. */
    fun setReorderPosition(position: Int) = updateSelection(position)

    /**
     * For example, moving from row 2 to row 5 notifies rows 2 and 5 with the SELECTION payload. A
     * side equal to NO_POSITION (-1) is skipped, so clearing the selection notifies only the old
     * row.
     */
    fun updateSelection(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous, SelectionMode.SELECTION)
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition, SelectionMode.SELECTION)
        }
    }

    fun setSelectedPosition(position: Int) {
        // Positions outside items are ignored; with 3 items, a call with 3 changes nothing.
        if (position < 0 || position >= items.size) return
        val previousSelection = selectedPosition
        selectedPosition = position
        // Choosing the same row again still rebinds it once. A change rebinds both the old and the
        // new row with no payload.
        if (previousSelection == position) {
            notifyItemChanged(position)
        } else {
            notifyItemChanged(previousSelection)
            notifyItemChanged(selectedPosition)
        }
    }
}
