package app.util

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.y1_2
import com.oscar.flix.R

/**
 * ViewHolder for rows with a label, subtitle, badge and selection marker
 */
class ItemViewHolder(view: View) : y1_2(view) {
    /**
     * All four ids must exist in the layout. A missing one fails the non-null property check at
     * construction.
     */
    val label: TextView = view.findViewById(R.id.tvLabel)
    val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
    val badge: TextView = view.findViewById(R.id.tvBadge)
    val selectedIcon: View = view.findViewById(R.id.ivSelected)
}
