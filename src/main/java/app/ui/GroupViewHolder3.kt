package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R

class AccentGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val groupName: TextView = view.findViewById(R.id.tvGroupName)
    val groupCount: TextView = view.findViewById(R.id.tvGroupCount)
    /**
     * Nullable, so layouts without viewAccent can still use this holder.
     */
    val accentView: View? = view.findViewById(R.id.viewAccent)
}

/** The name the group list's focus listener gives this holder. */
typealias GroupViewHolder3 = AccentGroupViewHolder
