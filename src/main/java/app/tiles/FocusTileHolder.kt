package app.tiles

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A tile that grows and rises while focused, its title taking the accent colour. [colorStyle] is
 * the view whose resources give the colours (the tile itself unless told otherwise).
 */
class FocusTileHolder(
    view: View,
    @JvmField val titleView: TextView,
    @JvmField val colorStyle: View = view,
) : RecyclerView.ViewHolder(view)
