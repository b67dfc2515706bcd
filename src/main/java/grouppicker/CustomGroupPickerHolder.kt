package grouppicker

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R

/** A row of the custom-group picker: the group's colour mark and name. */
class CustomGroupPickerHolder(view: View) : RecyclerView.ViewHolder(view) {
    val accentColorIndicator: View = view.findViewById(R.id.viewPickerGroupColor)
    val titleTextView: TextView = view.findViewById(R.id.tvPickerGroupName)
}
