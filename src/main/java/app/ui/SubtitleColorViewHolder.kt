package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R

/** Row of the subtitle colour list: label, colour swatch and check mark. */
class SubtitleColorViewHolder(val adapter: SelectionListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val label: TextView = view.findViewById(R.id.subtitleColorOptionLabel)
    val swatch: View = view.findViewById(R.id.subtitleColorOptionSwatch)
    val checkmark: ImageView = view.findViewById(R.id.subtitleColorOptionCheckmark)
}
