package app.util

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Simple ViewHolder whose item view is a single TextView
 */
class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The cast throws ClassCastException if the item view is not a TextView.
     */
    val textView: TextView = view as TextView
}
