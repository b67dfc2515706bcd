/*
 * Renders the header row of the guide's time axis. update stores a pixel offset and a time range,
 * then rebinds. The item count and the labels come from that range in 30-minute steps, and the
 * widths come from DefaultClock.millisToPixel so the labels follow the same scale as the programme
 * grid. Labels use zoneId, and a change to it shows from the next bind.
 */
package app.ui

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Timeline of the guide: one label per half hour from the timeline start to its end. The first
 * item is shortened by the pixel offset of the schedule start after the day start.
 */
class ProgramGuideAdapter(private val resources: Resources, var zoneId: ZoneId) :
    RecyclerView.Adapter<ProgramGuideAdapter.TimeViewHolder>() {

    class TimeViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    private val stepMillis = TimeUnit.MINUTES.toMillis(30)
    private val formatter = DateTimeFormatter.ofPattern("HH:mm")
    private var offsetPixels = 0
    private var startMillis = 0L
    private var endMillis = 0L

    fun update(adjustmentPixels: Int, timelineStartMillis: Long, timelineEndMillis: Long) {
        offsetPixels = adjustmentPixels
        startMillis = timelineStartMillis
        endMillis = timelineEndMillis
        notifyDataSetChanged()
    }

    /**
     * Rounds up, so a partial last half hour still gets a label. A 90-minute range gives 3 items,
     * 90 minutes plus 1 ms gives 4, and an empty or reversed range gives 0.
     */
    override fun getItemCount(): Int =
        if (endMillis <= startMillis) 0 else ((endMillis - startMillis + stepMillis - 1) / stepMillis).toInt()

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly; its
     * root must be a TextView for the cast.
     */
    override fun getItemViewType(position: Int): Int = R.layout.programguide_item_time

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder =
        TimeViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false) as TextView)

    override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
        // Label n shows the start time plus n half hours.
        val time = startMillis + position * stepMillis
        holder.label.text = formatter.format(Instant.ofEpochMilli(time).atZone(zoneId))
        // Each label is one half hour wide, and the first is shortened by offsetPixels. For
        // example, if a half hour is 200 px and the offset is 50, the first label is 150 px wide;
        // a negative width becomes 0.
        val width = DefaultClock.millisToPixel(stepMillis) - if (position == 0) offsetPixels else 0
        holder.label.layoutParams = holder.label.layoutParams.apply { this.width = width.coerceAtLeast(0) }
    }
}
