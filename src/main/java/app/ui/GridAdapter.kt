/*
 * Adapts the program guide's channel list into a vertical list of rows, each pairing a channel
 * header with a horizontal ProgramGuideRowGridView fed by its own ProgramRowAdapter. rebuildRows
 * makes one row adapter per channel in programManager, and submitData pushes new data into the
 * manager before rebuilding. Binding fills the header (logo, name, margins, timeshift icon), swaps
 * in the row adapter and scrolls each row to match the timeline's horizontal offset. The attached
 * RecyclerView is kept so updateChannelBackgrounds can restyle the visible rows that match the
 * fragment's channel query.
 */
package app.ui

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideRowGridView
import java.util.concurrent.TimeUnit

class GridAdapter(
    val context: Context,
    val programGuideHolder: ProgramGuideFragment<*>,
    val fallbackHolder: ProgramGuideFragment<*>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ProgramGuideUpdateListener {

    companion object {
        val TAG: String = GridAdapter::class.java.name
    }

    /**
     * Index i holds the adapter for channel i, so adapter positions equal channel indices until
     * the next rebuild.
     */
    val rowAdapters = ArrayList<RecyclerView.Adapter<*>>()
    val programManager = programGuideHolder.programManager
    /**
     * One pool is shared by every row grid (set in onCreateViewHolder), capped for view type
     * programguide_item_row by an integer resource.
     */
    val recycledViewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(
            R.layout.programguide_item_row,
            context.resources.getInteger(R.integer.programguide_max_recycled_view_pool_table_item)
        )
    }

    val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
    /**
     * Both display preferences are read once at construction; later preference changes apply only
     * if these vars are reassigned.
     */
    var twoLineChannelNames = prefs.getBoolean("epg_channel_name_two_lines", false)
    var showChannelNumbers = prefs.getBoolean("epg_show_channel_numbers", true)

    var recyclerView: RecyclerView? = null

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below rowAdapters and
     * programManager, which rebuildRows uses.
     */
    init {
        rebuildRows()
    }

    /**
     * Returns null only for a null channel; otherwise the position becomes a 1-based number, so
     * position 4 is formatted through epg_channel_numbered_name with number 5, and an empty name
     * is returned unchanged.
     */
    fun getChannelDisplayName(channel: ChannelEntry?, position: Int, showChannelNumbers: Boolean): String? {
        if (channel == null) return null
        val simpleChannel = channel as SimpleChannel
        var name: String? = simpleChannel.name.toString()
        if (name != null && name.isNotEmpty()) {
            if (showChannelNumbers && position >= 0) {
                val channelNumber = position + 1
                name = context.getString(R.string.epg_channel_numbered_name, channelNumber, name)
            }
            return name
        }
        return name
    }

    /**
     * Only rows currently attached as children are visited; recycled rows are restyled when they
     * are bound again.
     */
    fun updateChannelBackgrounds() {
        val rv = recyclerView ?: return
        // Requires the holder to implement EpgListener2, then casts it to EpgFragment to run the
        // query match.
        val holder = programGuideHolder as? EpgListener2 ?: return
        val childCount = rv.childCount

        for (i in 0 until childCount) {
            val childView = rv.getChildAt(i) ?: continue
            val viewHolder = rv.getChildViewHolder(childView)
            val rowController = viewHolder as? GridRowController ?: continue
            val background = if ((holder as EpgFragment).matchesChannelQuery(rowController.cachedName)) {
                R.drawable.programguide_channel_item_playing_background
            } else {
                R.drawable.programguide_channel_item_background
            }
            rowController.channelContainer.setBackgroundResource(background)
        }
    }

    /**
     * Does nothing; the row list changes only through rebuildRows.
     */
    override fun onGuideRangeChanged() {

    }

    fun rebuildRows() {
        // All adapters are recreated, and notifyDataSetChanged rebinds every visible row.
        rowAdapters.clear()
        val channelCount = programManager.channels.size
        
        for (i in 0 until channelCount) {
            rowAdapters.add(ProgramRowAdapter(context.resources, programGuideHolder, i, fallbackHolder))
        }

        Log.i(TAG, "Updating program guide with $channelCount channels.")
        notifyDataSetChanged()
    }

    /** Replaces the guide's channels and programmes, then rebuilds the rows. */
    fun submitData(channels: List<Any?>, entries: Map<Any?, Any?>) {
        // A missing selected date falls back to today and a missing zone to the system default.
        programManager.updateChannels(
            channels, entries,
            programManager.selectedDate ?: org.threeten.bp.LocalDate.now(),
            programManager.zone ?: org.threeten.bp.ZoneId.systemDefault(),
            false
        )
        rebuildRows()
    }

    override fun onGuideDataChanged() {

    }

    /**
     * The count comes from rowAdapters rather than the manager, so it stays consistent with bound
     * positions until the next rebuild.
     */
    override fun getItemCount(): Int = rowAdapters.size

    /**
     * The single view type is the layout id itself, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int): Int = R.layout.programguide_item_row

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        updateChannelBackgrounds()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowView = holder as GridRowController
        val channelEntry = programManager.channelAt(position)
        
        val channelName = getChannelDisplayName(channelEntry, position, showChannelNumbers)
        rowView.setExpanded(twoLineChannelNames)
        // cachedName stores the channel id, later matched by matchesChannelQuery for the playing
        // highlight.
        rowView.cachedName = (channelEntry as SimpleChannel?)?.id

        val channelContainer = rowView.channelContainer
        val itemContainer = rowView.itemContainer
        val channelLogo = rowView.channelLogo
        val channelNameView = rowView.channelName

        if (channelEntry == null) {
            channelNameView.visibility = View.GONE
            channelLogo.visibility = View.GONE
            channelContainer.setBackgroundResource(R.drawable.programguide_channel_item_background)
        } else {
            val simpleChannel = channelEntry as SimpleChannel
            val logoUrl = simpleChannel.logoUrl
            // Only null counts as no logo; any other URL is handed to Glide.
            val hasLogo = logoUrl != null
            
            if (hasLogo) {
                val logoSize = channelLogo.resources.getDimensionPixelSize(R.dimen.programguide_channel_logo_list_size)
                // The request is sized to a square of the logo-list dimension, then fit-centred
                // into the view.
                val requestBuilder = com.bumptech.glide.Glide.with(channelLogo).load(logoUrl).override(logoSize, logoSize)
                requestBuilder.fitCenter().into(channelLogo)
                channelLogo.visibility = View.VISIBLE
            } else {
                channelLogo.visibility = View.GONE
            }

            val params = channelNameView.layoutParams as? FrameLayout.LayoutParams
            if (params != null) {
                val resources = channelNameView.resources
                // With a logo the start margin comes from the _with_logo resource, otherwise from
                // _without_logo.
                val startMarginNoLogo = resources.getDimensionPixelOffset(R.dimen.programguide_channel_name_margin_start_with_logo)
                val startMarginLogo = resources.getDimensionPixelOffset(R.dimen.programguide_channel_name_margin_start_without_logo)
                val endMargin = resources.getDimensionPixelOffset(R.dimen.programguide_channel_name_margin_end)
                val startMargin = if (hasLogo) startMarginNoLogo else startMarginLogo

                // Layout params are reassigned only when a margin differs, since setting them
                // requests a new layout on every bind.
                if (params.marginStart != startMargin || params.marginEnd != endMargin) {
                    params.marginStart = startMargin
                    params.marginEnd = endMargin
                    params.leftMargin = startMargin
                    params.rightMargin = endMargin
                    channelNameView.layoutParams = params
                }
            }

            channelNameView.text = channelName ?: simpleChannel.name
            channelNameView.visibility = View.VISIBLE
            // The name view is kept out of focus in both key and touch modes.
            channelNameView.isFocusable = false
            channelNameView.isFocusableInTouchMode = false
            
            // The timeshift indicator is optional in the layout, hence the null-safe call.
            val timeshiftIndicator = itemContainer.findViewById<ImageView>(R.id.timeshift_indicator)
            timeshiftIndicator?.visibility = if (simpleChannel.hasTimeshift) View.VISIBLE else View.GONE
        }

        // Bind the row adapter to the grid
        val rowAdapter = rowAdapters[position]
        val rowGrid = rowView.rowGrid
        // The grid is unfrozen before the swap; swapAdapter with true removes and recycles the
        // existing views into the shared pool.
        rowGrid.setLayoutFrozen(false)
        rowGrid.swapAdapter(rowAdapter, true)
        rowGrid.setHasFixedSize(true)
        rowGrid.requestLayout()
        
        rowGrid.setProgramGuideFragment(programGuideHolder)
        if (channelEntry != null) rowGrid.setChannel(channelEntry)
        
        // With no timeline row the offset is 0, so the row starts at baseTime.
        val horizontalOffset = programGuideHolder.timelineRow?.currentScrollOffset ?: 0
        val currentChannel = rowGrid.currentChannel
        
        // Calculate time at current offset
        val pixelsPerHour = DefaultClock.widthPerHour
        // A non-positive width per hour is logged and gives 0 instead of a division by zero;
        // otherwise with 600 px per hour and offset 300, the result is 3,600,000 * 300 / 600 =
        // 1,800,000 ms, thirty minutes past baseTime.
        val timeOffsetMillis = if (pixelsPerHour <= 0) {
            androidx.media3.exoplayer.analytics.InlineHelpers.logWarning(pixelsPerHour, "WIDTH_PER_HOUR not initialized (", "), returning 0. Call setWidthPerHour() first.", "ProgramGuideUtil")
            0L
        } else {
            TimeUnit.HOURS.toMillis(1L) * horizontalOffset / pixelsPerHour
        }
        val targetTime = timeOffsetMillis + rowGrid.programGuideManager.baseTime
        
        // A missing channel gives -1, as does a negative programIndexAt result, and either scrolls
        // the row back to its first item.
        val programIndex = if (currentChannel == null) -1 else 
            rowGrid.programGuideManager.programIndexAt(targetTime, (currentChannel as SimpleChannel).id)
            
        if (programIndex < 0) {
            rowGrid.layoutManager?.scrollToPosition(0)
        } else {
            val channelId = (currentChannel as SimpleChannel?)?.id
            if (channelId != null) {
                val program = rowGrid.programGuideManager.programAt(programIndex, channelId)
                val startOffset = DefaultClock.pixelOffset(rowGrid.programGuideManager.baseTime, program.startTime)
                // The programme start in pixels minus the offset gives its place relative to the
                // visible edge, e.g. a start at 240 px with offset 300 yields -60, placing the
                // item 60 px left of the edge.
                val finalOffset = startOffset - horizontalOffset
                (rowGrid.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(programIndex, finalOffset)
                // The row's layout listener is registered after the scroll request.
                rowGrid.viewTreeObserver.addOnGlobalLayoutListener(rowGrid.layoutListener)
            }
        }

        // Uses the same EpgListener2 check and query match as updateChannelBackgrounds, so both
        // paths agree on the highlight.
        val isPlaying = (programGuideHolder as? EpgListener2)?.let { 
            (it as EpgFragment).matchesChannelQuery(rowView.cachedName) 
        } ?: false
        
        channelContainer.setBackgroundResource(
            if (isPlaying) R.drawable.programguide_channel_item_playing_background 
            else R.drawable.programguide_channel_item_background
        )

        // findFocus returns null when nothing inside the item container has focus; the row's focus
        // listener gets that view with a null old focus.
        val focusedView = itemContainer.findFocus()
        rowView.focusListener.onGlobalFocusChanged(null, focusedView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Each new row grid receives the shared pool before its holder is created.
        itemView.findViewById<ProgramGuideRowGridView>(R.id.row).setRecycledViewPool(recycledViewPool)
        return GridRowController(itemView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The reference is cleared only if it is this same RecyclerView, so detaching from another
        // one leaves it intact.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null
        }
    }
}
