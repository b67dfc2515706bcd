package app.customgroups

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.GroupListAdapter

/** The views of one collapsible group section (LIVE, VOD or SERIE) and whether it is open. */
class GridBinding(
    val header: View,
    val chevron: ImageView,
    val countView: TextView,
    val recycler: RecyclerView,
    val emptyView: TextView,
    val adapter: GroupListAdapter,
    var expanded: Boolean
)
