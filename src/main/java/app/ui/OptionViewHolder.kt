/*
 * Caches the selection icon and label of one option row; the layout must contain both ids.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R

class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val selectionIcon: ImageView = view.findViewById(R.id.selection_icon)
    val optionText: TextView = view.findViewById(R.id.option_text)
}
