/*
 * Lists the player's subtitle menu choices as text rows. Each row shows the label at its position.
 * A click hands the event at the same position to a DispatchClickListener with this adapter.
 * Labels and events are paired by index.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.VideoPlayerActivity
import com.oscar.flix.R

/** The player's subtitle menu: one row per choice; a click goes to DispatchClickListener kind 17. */
class OptionsAdapter(
    val labels: List<String>,
    val events: List<SubtitleMenuEvent>,
    val listener: SelectListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Who handles a chosen row: the player activity. */
    class SelectListener(val activity: VideoPlayerActivity)

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.subtitleTextOptionLabel)
    }

    /**
     * The row count follows labels, so events must be at least as long, or binding a row throws
     * IndexOutOfBoundsException.
     */
    override fun getItemCount(): Int = labels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_subtitle_text_option, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RowHolder).label.text = labels[position]
        // The click listener is set again on every bind, because a recycled row still holds the
        // listener of the position it showed before.
        holder.itemView.setOnClickListener(DispatchClickListener(this, events[position], 17))
    }
}
