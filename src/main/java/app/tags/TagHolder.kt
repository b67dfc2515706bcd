package app.tags

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A tag chip of a list; it shows as selected while it has focus. */
class TagHolder(@JvmField val tagView: View) : RecyclerView.ViewHolder(tagView)
