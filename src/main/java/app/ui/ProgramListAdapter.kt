/*
 * Keeps one channel's programmes for a day as Items sorted by start time, with the programme
 * airing now flagged. setPrograms parses and sorts the rows, finds the current one and redraws;
 * submitList and the one-argument setPrograms feed it from the activity's current channel and
 * date, and setCurrentProgramPosition moves the flag later. currentPosition, currentIndex and
 * position are one value, and focusPosition follows it on each change.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.oscar.flix.R
import org.threeten.bp.LocalDate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Programme list of the live player's selected channel for the selected day. The programme airing
 * now is marked current; a click on a past programme with catch-up plays it, any other click plays
 * the channel live. The info panel uses it as [ChannelPanel].
 */
open class ProgramListAdapter(@JvmField val activity: VideoPlayerActivity_TV) : RecyclerView.Adapter<ProgramListAdapter.ItemHolder>() {

    /**
     * Start and end are epoch milliseconds parsed from the programme's XMLTV times; isCurrent
     * marks the row drawn as activated.
     */
    class Item(@JvmField val program: EPGEntity, @JvmField val startTime: Long, @JvmField val endTime: Long) {
        @JvmField var isCurrent = false
    }

    class Programs {
        @JvmField val programs = ArrayList<Item>()
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView? = view.findViewById(R.id.tv_program_item_title)
        val time: TextView? = view.findViewById(R.id.tv_program_item_time)
        /** The airing programme's progress, filled by audio DispatchRunnable kind 11. */
        val progressBar: android.widget.ProgressBar? = view.findViewById(R.id.tv_program_item_progress)
        val progressText: TextView? = view.findViewById(R.id.tv_program_item_progress_text)
    }

    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val channel = Programs()
    @JvmField var selectedChannel: ChaineTVEntity? = null
    @JvmField var selectedDate: java.time.LocalDate = java.time.LocalDate.now()
    @JvmField var currentPosition = -1
    /**
     * Alias of currentPosition, so writes through either name move the same index; -1 means no row
     * is current.
     */
    var currentIndex: Int
        get() = currentPosition
        set(value) { currentPosition = value }
    @JvmField var focusPosition = -1
    /** The row whose progress audio DispatchRunnable kind 11 shows: the programme airing now. */
    val position: Int get() = currentIndex
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Rows that aren't EPGEntity, or whose start or stop time doesn't parse, are dropped. The
     * current row is the first with start <= now < end: with 10:00–11:00 and 11:00–12:00 at
     * exactly 11:00 the second is chosen, since the end is exclusive; with no match, currentIndex
     * stays -1 and no row is flagged.
     */
    fun setPrograms(channel: ChaineTVEntity, date: LocalDate, programs: List<*>) {
        selectedChannel = channel
        selectedDate = VideoPlayerActivity_TV.toLocalDate(date)
        this.channel.programs.clear()
        for (p in programs) {
            val epg = p as? EPGEntity ?: continue
            val start = ChannelSchedule.parseXmltv(epg.startTime) ?: continue
            val end = ChannelSchedule.parseXmltv(epg.stopTime) ?: continue
            this.channel.programs.add(Item(epg, start, end))
        }
        // Sorting comes before the current-row search so that the found index matches the drawn
        // order.
        this.channel.programs.sortBy { it.startTime }
        val now = System.currentTimeMillis()
        currentIndex = this.channel.programs.indexOfFirst { now >= it.startTime && now < it.endTime }
        if (currentIndex >= 0) this.channel.programs[currentIndex].isCurrent = true
        focusPosition = currentIndex
        notifyDataSetChanged()
    }

    /** Programmes of the channel already selected, as EPGEntity rows. */
    fun setPrograms(programs: List<*>) {
        // Without a channel here or in the activity the list is left unchanged; the day falls back
        // to today.
        val current = selectedChannel ?: activity.currentChannel ?: return
        setPrograms(current, activity.selectedDate ?: LocalDate.now(), programs)
    }

    /** Replaces the list; null empties it. */
    fun submitList(programs: List<*>?) {
        if (programs == null) {
            channel.programs.clear()
            currentPosition = -1
            notifyDataSetChanged()
        } else {
            setPrograms(programs)
        }
    }

    fun setCurrentProgramPosition(index: Int) {
        // The old row's flag is cleared first so only the new one stays current; an index out of
        // range, such as -1, leaves no row flagged.
        if (currentIndex in channel.programs.indices) channel.programs[currentIndex].isCurrent = false
        currentIndex = index
        if (index in channel.programs.indices) channel.programs[index].isCurrent = true
        focusPosition = index
        notifyDataSetChanged()
    }

    fun getProgram(index: Int): Item = channel.programs[index]

    override fun getItemCount(): Int = channel.programs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_program, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = channel.programs[position]
        holder.title?.text = item.program.title
        // Times are shown as HH:mm in the device's default locale and time zone.
        holder.time?.text = timeFormat.format(Date(item.startTime)) + " - " + timeFormat.format(Date(item.endTime))
        holder.itemView.isActivated = item.isCurrent
        holder.itemView.setOnClickListener {
            // playCatchup reports whether it started catch-up; when it didn't, the channel plays
            // live, and nothing happens if no channel was set.
            if (!activity.playCatchup(item.program)) selectedChannel?.let { activity.switchToChannel(it) }
        }
    }
}

/** The programme list of the player's channel info panel. */
class ChannelPanel(activity: VideoPlayerActivity_TV) : ProgramListAdapter(activity)
