package app.input

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a drop-down list. [focused] and [active] are drawn by [refresh]; [stateDirty] marks a
 * state not drawn yet.
 */
class DropdownHolder(view: View) : RecyclerView.ViewHolder(view) {
    @JvmField var focused = false
    @JvmField var active = false
    @JvmField var stateDirty = false

    fun setActive(value: Boolean) {
        active = value
        refresh()
    }

    fun refresh() {
        itemView.isSelected = focused
        itemView.isActivated = active
        stateDirty = false
    }
}
