/*
 * Builds one guide row from the program manager's entries for a channel, reading them fresh on
 * every count and bind rather than keeping a copy. Each view's width comes from the entry's
 * duration on the clock's scale, and clicks, long clicks and focus go to the fallback fragment
 * when given, else to the owning fragment.
 */
package app.ui

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideGridView
import com.albevo.wave_iptv.ProgramGuideItemView
import com.oscar.flix.R
import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

/**
 * Programmes of the channel at [rowIndex], one [ProgramGuideItemView] each, as wide as their
 * duration on the timeline. A click opens the programme through the fragment; a long click hands it over too.
 */
class ProgramRowAdapter(
    private val resources: Resources,
    private val fragment: ProgramGuideFragment<*>,
    private val rowIndex: Int,
    private val fallback: ProgramGuideFragment<*>?
) : RecyclerView.Adapter<ProgramRowAdapter.ItemHolder>() {

    class ItemHolder(val item: ProgramGuideItemView) : RecyclerView.ViewHolder(item)

    private val formatter = DateTimeFormatter.ofPattern("HH:mm")

    private fun entries(): List<ProgramEntry> {
        val manager = fragment.programManager
        /**
         * No channel at rowIndex gives an empty row.
         */
        val channel = manager.channelAt(rowIndex) ?: return emptyList()
        return manager.programsOf(channel.id)
    }

    override fun getItemCount(): Int = entries().size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates it directly; its root
     * must be a ProgramGuideItemView for the cast.
     */
    override fun getItemViewType(position: Int): Int = R.layout.programguide_item_program

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false) as ProgramGuideItemView)

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // A position no longer in the manager's list clears the view instead of binding.
        val entry = entries().getOrNull(position) ?: return holder.item.clearValues()
        val zone = fragment.getZoneId()
        val manager = fragment.programManager
        // Programmes starting before the timeline start are cut at the start.
        val start = maxOf(entry.startTime, manager.startTime)
        // Example: a timeline starting at 20:00 and a programme from 19:30 to 21:00 give a width
        // for 60 minutes, not 90.
        val width = DefaultClock.millisToPixel(entry.endTime - start)
        // Entries without a programme get no time text, and their clicks do nothing.
        val timeText = if (entry.program == null) null else
            formatter.format(Instant.ofEpochMilli(entry.startTime).atZone(zone)) + " - " +
                formatter.format(Instant.ofEpochMilli(entry.endTime).atZone(zone))
        holder.item.setValues(entry, timeText, width)
        holder.item.setOnClickListener { if (entry.program != null) (fallback ?: fragment).onProgramClicked(entry) }
        // Long clicks pass the channel id, or an empty id when the entry's channel isn't a
        // SimpleChannel.
        holder.item.setOnLongClickListener { v -> (fallback ?: fragment).onProgramItemLongClicked(v, (entry.channel as? SimpleChannel)?.id ?: "", entry) }
        holder.item.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                var parent = v.parent
                // Walks up the view parents to the enclosing grid; if there is none, only the
                // fragment hears of the focus.
                while (parent != null && parent !is ProgramGuideGridView) parent = parent.parent
                (parent as? ProgramGuideGridView)?.onProgramFocused(entry)
                fragment.onProgramSelected(entry)
            }
        }
    }
}
