package app.ui

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.FocusChangeListener
import com.albevo.wave_iptv.EPGEntity

/**
 * Programmes of a channel row of the older guide (EPGGuideActivity), one title a row. A focused
 * programme is reported through [dispatcher], whose delegate is the guide.
 */
class DialogChoiceAdapter(@JvmField val dispatcher: Any?, @JvmField val programs: List<EPGEntity>) :
    RecyclerView.Adapter<DialogChoiceAdapter.ProgramHolder>() {

    class ProgramHolder(@JvmField val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun getItemCount(): Int = programs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramHolder {
        val view = TextView(parent.context)
        view.isFocusable = true
        view.setSingleLine(true)
        return ProgramHolder(view)
    }

    override fun onBindViewHolder(holder: ProgramHolder, position: Int) {
        val program = programs[position]
        holder.titleView.text = program.title
        holder.titleView.onFocusChangeListener = FocusChangeListener(this, program, 8)
    }
}
