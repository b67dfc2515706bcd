/*
 * Feeds the live player's vertical list of programme rows. submitList replaces the whole list and
 * clears the selection. Each bound row shows the title, an HH:mm start-end span and a progress
 * value. setSelectedPosition redraws only the old and new selected rows. The attached RecyclerView
 * is kept so that focusItem can scroll a row into view, and each row's focus changes go through a
 * kind-7 FocusChangeListener built with this adapter and its holder.
 */
package app.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.FocusChangeListener
import app.util.DownloadProgress
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Mini EPG of the live player: the programmes of a channel, each row with its title, its time
 * and the progress of the programme airing now. A focused row becomes the selected one.
 */
class EpgAdapter(@JvmField val tvPlayerActivity: VideoPlayerActivity_TV?) : RecyclerView.Adapter<MiniEpgViewHolder>() {

    @JvmField val programs = ArrayList<EPGEntity>()
    @JvmField var selectedPosition = RecyclerView.NO_POSITION
    @JvmField var recyclerView: RecyclerView? = null

    fun submitList(list: List<EPGEntity>?) {
        programs.clear()
        if (list != null) programs.addAll(list)
        // A selection kept from the old list would point at a different programme, so it goes back
        // to none.
        selectedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    fun getItemAt(position: Int): EPGEntity? = programs.getOrNull(position)

    fun setSelectedPosition(position: Int) {
        val old = selectedPosition
        // Choosing the same position redraws nothing. Moving from 2 to 5 rebinds only rows 2 and
        // 5; from NO_POSITION only the new row is redrawn.
        if (position == old) return
        selectedPosition = position
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    /** Keeps the focused row in view. */
    fun focusItem(holder: MiniEpgViewHolder) {
        val position = holder.bindingAdapterPosition
        // A holder that is being removed or is not yet bound has no adapter position, so nothing
        // scrolls.
        if (position == RecyclerView.NO_POSITION) return
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cleared only when it is the list recorded last, so detaching a different list leaves the
        // reference in place.
        if (this.recyclerView === recyclerView) this.recyclerView = null
    }

    override fun getItemCount(): Int = programs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiniEpgViewHolder {
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.VERTICAL
        row.isFocusable = true
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val holder = MiniEpgViewHolder(row)
        holder.nameView = TextView(parent.context).also { row.addView(it) }
        holder.countView = TextView(parent.context).also { row.addView(it) }
        holder.progressBar = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal).also { row.addView(it) }
        return holder
    }

    override fun onBindViewHolder(holder: MiniEpgViewHolder, position: Int) {
        val program = programs[position]
        holder.nameView.text = program.title
        // Both ends must parse. If either is null, the time text is empty and the progress gets
        // null.
        val start = ChannelSchedule.parseXmltv(program.startTime)
        val end = ChannelSchedule.parseXmltv(program.stopTime)
        holder.countView.text = if (start != null && end != null) {
            // Formats in the device's default locale, giving for example 20:00 - 21:30.
            val format = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            format.format(java.util.Date(start)) + " - " + format.format(java.util.Date(end))
        } else ""
        holder.updateProgress(if (start != null && end != null) DownloadProgress.compute(holder.itemView.context, start, end) else null)
        holder.updateSelectionState(position == selectedPosition)
        // Set again on every bind so the listener holds the holder now showing this row.
        holder.itemView.onFocusChangeListener = FocusChangeListener(this, holder, 7)
    }
}
