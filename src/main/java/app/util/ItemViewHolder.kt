package app.util

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R

/**
 * ViewHolder for rows with a label, subtitle, badge and selection marker
 */
class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * All four ids must exist in the layout. A missing one fails the non-null property check at
     * construction.
     */
    val tvName: TextView = view.findViewById(R.id.tvLabel)
    val tvDescription: TextView = view.findViewById(R.id.tvSubtitle)
    val tvCurrentBadge: TextView = view.findViewById(R.id.tvBadge)
    val ivNewIcon: View = view.findViewById(R.id.ivSelected)
}
