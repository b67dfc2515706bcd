/*
 * Feeds a RecyclerView from one of six row lists, chosen by a mode fixed at construction. Each
 * public constructor sets that mode together with the list and listener the mode needs.
 * getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder each branch on the mode,
 * read only that mode's list and cast holders to the types created for it. The lists are public
 * vars: a caller who assigns one directly must notify the adapter itself, while submitList copies
 * and notifies for the channel grid. getPosition reports the first selected timezone option so a
 * dialog can scroll to it.
 */
package app.ui.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.CustomGroupCallback
import app.customgroups.FocusChangeListener
import app.customgroups.FocusDispatcher
import app.customgroups.MultiClickListener
import app.ui.CheckedChangeListener2
import app.ui.DispatchClickListener
import app.ui.EntryState
import app.ui.GroupCardHolder
import app.ui.KeyListener
import app.ui.PlaylistHolder
import app.ui.PlaylistSelectListener
import app.ui.SearchHolder
import app.ui.TimezoneOptionHolder
import app.ui.TimezoneSelectListener
import app.ui.dialog.PositionProvider
import app.util.Header as HeaderItem
import app.util.ItemViewHolder
import app.util.Option as OptionItem
import app.util.SelectionHandler
import app.util.TextViewHolder
import app.util.TimezoneRow
import com.bumptech.glide.Glide
import com.google.android.material.datepicker.l_2
import com.oscar.flix.R
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import app.text.LogMessageBuilder
import androidx.core.content.ContextCompat as ColorUtils
import grouppicker.CustomGroupPickerHolder
import app.groups.GroupSelectListener
import java.text.DateFormat
import java.util.Locale

/**
 * Selects which list, view holders and bindings the adapter uses; each public constructor fixes
 * exactly one of these values.
 */
private enum class MixedItemAdapterMode {
    Channels,
    EntryVisibility,
    TimezoneOptions,
    PlaylistSelection,
    CustomGroupPicker,
    TimezoneHeaders
}

/**
 * The primary constructor is private, so instances come only from the secondary constructors
 * below, and every parameter they don't pass keeps its empty or null default. The list and
 * listener properties stay public vars, so callers can replace them after construction, but
 * RecyclerView only sees a change after a notify call.
 */
class MixedItemAdapter private constructor(
    private val mode: MixedItemAdapterMode,
    var timezoneClassicItems: ArrayList<TimezoneRow> = arrayListOf(),
    var channelItems: ArrayList<ChannelRow> = arrayListOf(),
    var visibilityItems: ArrayList<EntryState> = arrayListOf(),
    var timezoneNewItems: ArrayList<SearchHolder> = arrayListOf(),
    var playlistItems: List<PlaylistEntity> = emptyList(),
    var customGroupItems: List<GroupEntity> = emptyList(),
    var selectListener: SelectionHandler? = null,
    var timezoneNewSelectListener: TimezoneSelectListener? = null,
    var groupSelectListener: GroupSelectListener? = null,
    var psl: PlaylistSelectListener? = null,
    var callback: CustomGroupCallback? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PositionProvider {

    // Constructor for channel previews
    constructor(onAddClicked: CustomGroupCallback) : this(
        mode = MixedItemAdapterMode.Channels,
        callback = onAddClicked
    )

    /** The click of a content row when the adapter was built with a plain function. */
    var onContentClick: ((ChannelRow) -> Unit)? = null

    // Constructor for channel previews whose click runs a function
    constructor(onContentClicked: (ChannelRow) -> Unit) : this(
        mode = MixedItemAdapterMode.Channels
    ) {
        // A secondary constructor's body runs after the primary constructor, including the null
        // initializer above and the init block, so this assignment is the value that remains.
        onContentClick = onContentClicked
    }

    /** The rows of the content grid (channel previews). */
    val items: List<ChannelRow> get() = channelItems

    /** Replaces the content grid's rows. */
    fun submitList(rows: List<ChannelRow>) {
        // Copies rows into a new ArrayList, so later changes to the caller's list do not reach the
        // adapter until submitList is called again.
        channelItems = ArrayList(rows)
        // Redraws every row; because Channels mode has stable ids, RecyclerView can match existing
        // holders to rows by getItemId instead of treating every row as new.
        notifyDataSetChanged()
    }

    // Constructor for entry visibility; the items are assigned afterwards
    constructor() : this(
        mode = MixedItemAdapterMode.EntryVisibility
    )

    // Constructor for timezone items
    constructor(onItemClicked: SelectionHandler) : this(
        mode = MixedItemAdapterMode.TimezoneHeaders,
        selectListener = onItemClicked
    )

    // Constructor for timezone options
    constructor(
        autoCompleteResult: ArrayList<SearchHolder>,
        timeZoneSelectListener: TimezoneSelectListener
    ) : this(
        mode = MixedItemAdapterMode.TimezoneOptions,
        timezoneNewItems = autoCompleteResult,
        timezoneNewSelectListener = timeZoneSelectListener
    )

    // Constructor for multiple playlist selection
    constructor(list: List<PlaylistEntity>, psl: PlaylistSelectListener) : this(
        mode = MixedItemAdapterMode.PlaylistSelection,
        playlistItems = list,
        psl = psl
    )
    
    // Constructor for custom group picker
    constructor(
        items: List<GroupEntity>, // The list of GroupEntity items
        onClick: GroupSelectListener // The listener for group selection
    ) : this(
        mode = MixedItemAdapterMode.CustomGroupPicker,
        customGroupItems = items,
        groupSelectListener = onClick
    )


    /** Entry visibility: the group visibility list that hosts this adapter. */
    @JvmField var fragment: com.albevo.wave_iptv.GroupVisibilityListFragment? = null
    /**
     * Returns the same reference as fragment and has no setter of its own.
     */
    val source: com.albevo.wave_iptv.GroupVisibilityListFragment? get() = fragment

    /**
     * Stable ids are enabled only for the channel grid and are set during construction, since
     * RecyclerView rejects setHasStableIds once an observer is registered, which happens when the
     * adapter is attached.
     */
    init {
        if (mode == MixedItemAdapterMode.Channels) {
            setHasStableIds(true)
        }
    }

    /**
     * Only two modes use more than one layout; every other mode falls back to the default type,
     * which onCreateViewHolder ignores for them.
     */
    override fun getItemViewType(position: Int): Int {
        return when (mode) {
            // The when has no else branch, so every TimezoneRow must be an OptionItem (type 1) or
            // a HeaderItem (type 2); onCreateViewHolder and onBindViewHolder rely on the same
            // split.
            MixedItemAdapterMode.TimezoneHeaders -> when (timezoneClassicItems[position]) {
                is OptionItem -> 1
                is HeaderItem -> 2
            }
            MixedItemAdapterMode.Channels -> {
                // The comparison is exact and case-sensitive: type "LIVE" gives 1 and the channel
                // layout, while "live", "MOVIE" or any other value gives 0 and the content layout.
                if (channelItems[position].type == "LIVE") 1 else 0
            }
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Only Channels mode, the one with stable ids, computes its own id; the other modes return the
     * default.
     */
    override fun getItemId(position: Int): Long {
        return when (mode) {
            MixedItemAdapterMode.Channels -> {
                // The hash of type fills the upper 32 bits and id the lower 32. Both halves are
                // masked first, so a negative hash or id cannot sign-extend into the other half,
                // and xor then gives the same result as or. For example, a type hash whose low
                // bits are 0x00000003 and id 5 give 0x0000000300000005, and id -1 fills the low
                // half with 0xffffffff. Two rows with the same type and id get the same id, so the
                // list should not hold such duplicates.
                val item = channelItems[position]
                ((item.type.hashCode().toLong() and 0xffffffffL) shl 32) xor (item.id.toLong() and 0xffffffffL)
            }
            else -> super.getItemId(position)
        }
    }

    /**
     * Creates the holder for the mode fixed at construction; this enum when has no else, so a new
     * mode needs a branch here, in getItemCount and in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (mode) {
            MixedItemAdapterMode.EntryVisibility -> {
                LogMessageBuilder.inflate(parent, R.layout.item_group_visibility, parent, false).run {
                GroupCardHolder(this).apply {
                    // The view built for item_group_visibility is cast to CardView, so that
                    // layout's root must be a CardView or holder creation throws
                    // ClassCastException.
                    entryContainer = this@run as CardView
                    // The child views are looked up once here and kept on the holder, so binding
                    // does not search the view tree again.
                    entryNameTv = findViewById(R.id.tvGroupNameVisibility)
                    entryItemCountTv = findViewById(R.id.tvItemCountVisibility)
                    lockIndicatorIv = findViewById(R.id.ivLockIndicator)
                    visibilitySwitch = findViewById(R.id.switchVisibility)
                }
            }
            }
            MixedItemAdapterMode.TimezoneHeaders -> {
                val inflater = LayoutInflater.from(parent.context)
                // viewType comes from getItemViewType: 1 means an option row, and any other value
                // is treated as a header.
                if (viewType == 1) { // OptionItem
                    inflater.inflate(R.layout.item_timezone_option, parent, false)
                        .let { ItemViewHolder(it) }
                } else { // HeaderItem
                    inflater.inflate(R.layout.item_timezone_header, parent, false)
                        .let { TextViewHolder(it) }
                }
            }
            MixedItemAdapterMode.Channels -> {
                val inflater = LayoutInflater.from(parent.context)
                // 1 marks a LIVE row; each type gets its own holder class, which onBindViewHolder
                // tells apart with is-checks.
                if (viewType == 1) { // Live Channel
                    inflater.inflate(R.layout.item_custom_group_channel_preview, parent, false)
                        .let { ChannelPreviewHolder(it) }
                } else { // Other content
                    inflater.inflate(R.layout.item_custom_group_content_preview, parent, false)
                        .let { ContentPreviewHolder(it) }
                }
            }
            MixedItemAdapterMode.TimezoneOptions -> {
                LogMessageBuilder.inflate(parent, R.layout.item_timezone_option, parent, false)
                    .let { TimezoneOptionHolder(it) }
            }
            MixedItemAdapterMode.PlaylistSelection -> {
                LogMessageBuilder.inflate(parent, R.layout.item_multiple_playlist_selection, parent, false).run {
                    PlaylistHolder(this).apply {
                        // Clicks for this mode are later attached to the playlistContainer view
                        // found here, not to the row view itself.
                        playlistNameTv = findViewById(R.id.tvPlaylistName)
                        playlistInfoTv = findViewById(R.id.tvPlaylistInfo)
                        expirationDateTV = findViewById(R.id.tvExpirationDate)
                        playlistTouchFeedbackView = findViewById(R.id.playlistContainer)
                    }
                }
            }
            MixedItemAdapterMode.CustomGroupPicker -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_custom_group_picker_option, parent, false)
                    .let { CustomGroupPickerHolder(it) }
            }
        }
    }

    /**
     * Counts only the list that belongs to the current mode; the other modes' lists are ignored
     * even when they hold rows.
     */
    override fun getItemCount(): Int {
        return when (mode) {
            MixedItemAdapterMode.EntryVisibility -> visibilityItems.size
            MixedItemAdapterMode.TimezoneHeaders -> timezoneClassicItems.size
            MixedItemAdapterMode.Channels -> channelItems.size
            MixedItemAdapterMode.TimezoneOptions -> timezoneNewItems.size
            MixedItemAdapterMode.PlaylistSelection -> playlistItems.size
            MixedItemAdapterMode.CustomGroupPicker -> customGroupItems.size
        }
    }

    /**
     * Each branch reads the row at position from its mode's list and casts the holder to the type
     * created for that mode. Holders are recycled, so each branch sets every view state in both
     * directions (visible and gone, selected and not) and replaces the listeners on each bind, so
     * nothing from a previous row carries over.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            MixedItemAdapterMode.EntryVisibility -> {
                val itemHolder = holder as GroupCardHolder
                val item = visibilityItems[position]
                
                itemHolder.entryContainer.apply {
                    // Background and elevation are reset on every bind rather than once at
                    // creation.
                    setCardBackgroundColor(ColorUtils.getColor(itemHolder.itemView.context, R.color.Settings_card_background))
                    cardElevation = 2f
                }
                itemHolder.entryNameTv.setText(item.name)

                itemHolder.entryItemCountTv.apply {
                    // A negative itemCount hides the count; zero is still shown as "0".
                    if (item.itemCount >= 0) {
                        text = item.itemCount.toString()
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }

                itemHolder.lockIndicatorIv.visibility = if (item.isLocked) View.VISIBLE else View.GONE

                itemHolder.visibilitySwitch.apply {
                    // The old listener is removed before setChecked; otherwise a recycled holder's
                    // listener from its previous row would fire for this programmatic change as if
                    // the user had toggled it.
                    setOnCheckedChangeListener(null)
                    setChecked(item.isVisible)
                }

                // Each of these listeners gets this adapter and the holder rather than the row,
                // and a new one is created on every bind.
                itemHolder.visibilitySwitch.setOnCheckedChangeListener(
                    CheckedChangeListener2(
                        this,
                        itemHolder,
                        0
                    )
                )
                itemHolder.itemView.onFocusChangeListener = FocusChangeListener(
                    this,
                    itemHolder,
                    6
                )
                itemHolder.itemView.setOnKeyListener(
                    KeyListener(
                        this,
                        itemHolder,
                        8
                    )
                )
                itemHolder.itemView.setOnClickListener(l_2(itemHolder, 7))
                itemHolder.itemView.setOnLongClickListener(
                    ItemLongClickListener(
                        this,
                        itemHolder,
                        4
                    )
                )
            }
            MixedItemAdapterMode.TimezoneHeaders -> {
                val data = timezoneClassicItems[position]
                when (data) {
                    is OptionItem -> {
                        val itemHolder = holder as ItemViewHolder
                        itemHolder.tvName.text = data.title
                        // Option rows in this mode never show a description.
                        itemHolder.tvDescription.visibility = View.GONE

                        // The selected option gets the new icon, the selected state and the
                        // current badge text from the string resource; the else branch undoes all
                        // three for recycled holders.
                        if (data.isSelected) {
                            itemHolder.ivNewIcon.visibility = View.VISIBLE
                            itemHolder.itemView.isSelected = true
                            itemHolder.tvCurrentBadge.visibility = View.VISIBLE
                            itemHolder.tvCurrentBadge.text = itemHolder.itemView.context.getString(R.string.prefs_timezone_current_badge)
                        } else {
                            itemHolder.ivNewIcon.visibility = View.GONE
                            itemHolder.itemView.isSelected = false
                            itemHolder.tvCurrentBadge.visibility = View.GONE
                        }

                        // selectListener is set only by the SelectionHandler constructor; if it is
                        // null, the !! throws NullPointerException on bind.
                        itemHolder.itemView.setOnClickListener(
                            DispatchClickListener(
                                selectListener!!,
                                data,
                                23
                            )
                        )

                        itemHolder.itemView.onFocusChangeListener = FocusChangeListener(
                            itemHolder,
                            data,
                            9
                        )
                    }
                    is HeaderItem -> {
                        // Header rows carry only a title and get no listeners.
                        val itemHolder = holder as TextViewHolder
                        itemHolder.textView.text = data.title
                    }
                }
            }
            // Both holder types use the same rules for the title, the logo fallback, the add
            // indicator and click handling. They differ in how the subtitle fallback is filtered,
            // in the extra description and channel name views, and in the logo scale type.
            MixedItemAdapterMode.Channels -> {
                val item = channelItems[position]

                if (holder is ContentPreviewHolder) {
                    // Titles are upper-cased with the default locale, so the result follows that
                    // locale's case rules.
                    holder.contentTitle.text = item.title.uppercase(Locale.getDefault())

                    // Takes subtitle if it is non-blank, else fallbackSubtitle if it is non-blank,
                    // else null. For example, subtitle "  " with fallbackSubtitle "News" shows
                    // "NEWS", and both blank hides the view.
                    val subtitle = item.subtitle?.takeIf { it.isNotBlank() } ?: item.fallbackSubtitle?.takeIf { it.isNotBlank() }
                    if (!subtitle.isNullOrBlank()) {
                        holder.contentSubtitle.visibility = View.VISIBLE
                        holder.contentSubtitle.text = subtitle.uppercase(Locale.getDefault())
                    } else {
                        holder.contentSubtitle.visibility = View.GONE
                    }

                    val logoUrl = item.logoUrl
                    if (logoUrl.isNullOrEmpty()) {
                        // Clearing cancels any Glide request still pending for this view from an
                        // earlier row, so it cannot overwrite the default image set next.
                        Glide.with(holder.logo).clear(holder.logo)
                        holder.logo.setImageResource(R.drawable.default_image)
                    } else {
                        Glide.with(holder.logo.context)
                            .load(logoUrl)
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .into(holder.logo)
                    }

                    val addChangeIndicator = holder.addChangeIndicator
                    val ctx = addChangeIndicator.context
                    // isAdded decides the icon and tint: a green check when added, a white plus
                    // otherwise. The row's selected state follows the same flag.
                    if (item.isAdded) {
                        addChangeIndicator.setImageResource(R.drawable.ic_check)
                        addChangeIndicator.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(ctx, R.color.custom_group_success_green))
                    } else {
                        addChangeIndicator.setImageResource(R.drawable.ic_add)
                        addChangeIndicator.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(ctx, R.color.white))
                    }
                    holder.itemView.isSelected = item.isAdded

                    // Focus is read once at bind time. hasFocus is true when the row or one of its
                    // children holds focus, and only then is the channel name shown and the text
                    // views marked selected. A later focus change does not update these views
                    // unless the row is bound again.
                    val isContentFocused = holder.itemView.hasFocus()
                    holder.contentChannelName.visibility = if (isContentFocused) View.VISIBLE else View.GONE
                    holder.contentTitle.isSelected = isContentFocused
                    holder.contentSubtitle.isSelected = isContentFocused

                } else if (holder is ChannelPreviewHolder) {
                    // Live channel
                    val itemHolder = holder
                    itemHolder.channelTitle.text = item.title.uppercase(Locale.getDefault())

                    // Unlike the content branch, fallbackSubtitle is taken without a blank check,
                    // but the isNullOrBlank test below still hides a blank result.
                    val subtitle = item.subtitle?.takeIf { it.isNotBlank() } ?: item.fallbackSubtitle
                    if (!subtitle.isNullOrBlank()) {
                        itemHolder.channelSubtitle.visibility = View.VISIBLE
                        itemHolder.channelSubtitle.text = subtitle.uppercase(Locale.getDefault())
                    } else {
                        itemHolder.channelSubtitle.visibility = View.GONE
                    }

                    // detail is shown only when it is non-blank and differs from the chosen
                    // subtitle, case aside.
                    val description = item.detail?.takeIf { it.isNotBlank() && !it.equals(subtitle, ignoreCase = true) }
                    if (description != null && !description.isNullOrBlank()) {
                        itemHolder.channelDescription.visibility = View.VISIBLE
                        itemHolder.channelDescription.text = description.uppercase(Locale.getDefault())
                    } else {
                        itemHolder.channelDescription.visibility = View.GONE
                    }
                    
                    val logoUrl = item.logoUrl
                    if (logoUrl.isNullOrEmpty()) {
                        Glide.with(itemHolder.channelLogo).clear(itemHolder.channelLogo)
                        itemHolder.channelLogo.setImageResource(R.drawable.default_image)
                        itemHolder.channelLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    } else {
                        // A loaded logo is cropped to fill the view, while the default image above
                        // is kept whole with CENTER_INSIDE; both paths set the scale type, so a
                        // recycled view never keeps the wrong one.
                        itemHolder.channelLogo.setScaleType(ImageView.ScaleType.CENTER_CROP)
                        Glide.with(itemHolder.channelLogo.context)
                            .load(logoUrl)
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .into(itemHolder.channelLogo)
                    }

                    val addChangeIndicator = itemHolder.addChangeIndicator
                    val ctx = addChangeIndicator.context
                    if (item.isAdded) {
                        addChangeIndicator.setImageResource(R.drawable.ic_check)
                        addChangeIndicator.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(ctx, R.color.custom_group_success_green))
                    } else {
                        addChangeIndicator.setImageResource(R.drawable.ic_add)
                        addChangeIndicator.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(ctx, R.color.white))
                    }
                    itemHolder.itemView.isSelected = item.isAdded

                    val isContentFocused = itemHolder.itemView.hasFocus()

                    itemHolder.channelTitle.isSelected = isContentFocused
                    itemHolder.channelSubtitle.isSelected = isContentFocused
                }

                // One listener, built from this adapter and the current row, serves both the add
                // indicator and the whole row, so tapping either reacts the same way.
                val clickListener = MultiClickListener(this, item, 2)
                if (holder is ContentPreviewHolder) {
                    holder.addChangeIndicator.setOnClickListener(clickListener)
                    holder.itemView.setOnClickListener(clickListener)
                } else if (holder is ChannelPreviewHolder) {
                    holder.addChangeIndicator.setOnClickListener(clickListener)
                    holder.itemView.setOnClickListener(clickListener)
                }
            }
            MixedItemAdapterMode.TimezoneOptions -> {
                val itemHolder = holder as TimezoneOptionHolder
                val item = timezoneNewItems[position]

                itemHolder.tvName.text = item.name

                // A description or badge is shown only when it is non-null and non-empty; a string
                // of only spaces is not empty and is still shown.
                if (item.description != null && item.description!!.isNotEmpty()) {
                    itemHolder.tvDescription.visibility = View.VISIBLE
                    itemHolder.tvDescription.text = item.description
                } else {
                    itemHolder.tvDescription.visibility = View.GONE
                }

                if (item.badgeText != null && item.badgeText!!.isNotEmpty()) {
                    itemHolder.tvCurrentBadge.visibility = View.VISIBLE
                    itemHolder.tvCurrentBadge.text = item.badgeText
                } else {
                    itemHolder.tvCurrentBadge.visibility = View.GONE
                }

                itemHolder.ivNewIcon.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                itemHolder.itemView.isSelected = item.isSelected

                // timezoneNewSelectListener comes from the timezone options constructor; if it is
                // null, the !! throws on bind.
                itemHolder.itemView.setOnClickListener(
                    DispatchClickListener(
                        timezoneNewSelectListener!!,
                        item,
                        1
                    )
                )

                // Unlike the other modes, this focus listener is built from the row alone, with no
                // holder or adapter.
                itemHolder.itemView.setOnFocusChangeListener(
                    FocusDispatcher(
                        item,
                        14
                    )
                )
            }
            // playlistItems is a read-only List, so changing the rows means assigning a new list
            // and notifying the adapter.
            MixedItemAdapterMode.PlaylistSelection -> {
                val itemHolder = holder as PlaylistHolder
                val playlist = playlistItems[position]

                itemHolder.playlistNameTv.text = playlist.name

                // A null type hides the info line; otherwise the type is placed into the
                // playlist_type_format string.
                playlist.type?.let {
                    itemHolder.playlistInfoTv.text = itemHolder.itemView.context.getString(R.string.playlist_type_format, playlist.type)
                    itemHolder.playlistInfoTv.visibility = View.VISIBLE
                } ?: run { itemHolder.playlistInfoTv.visibility = View.GONE }

                // addedDate is formatted in the default locale's default date style and placed
                // into playlist_added_format; the text color is set again on each bind.
                playlist.addedDate?.let {
                    itemHolder.expirationDateTV.text = 
                        itemHolder.itemView.context.getString(R.string.playlist_added_format, DateFormat.getDateInstance().format(playlist.addedDate))
                    itemHolder.expirationDateTV.visibility = View.VISIBLE
                    itemHolder.expirationDateTV.setTextColor(ColorUtils.getColor(itemHolder.itemView.context, R.color.text_secondary))
                } ?: run { itemHolder.expirationDateTV.visibility = View.GONE }

                // psl must be non-null, as the playlist constructor sets it, or the !! throws on
                // bind.
                itemHolder.playlistTouchFeedbackView.setOnClickListener(
                    DispatchClickListener(
                        psl!!,
                        playlist,
                        4
                    )
                )
            }
            MixedItemAdapterMode.CustomGroupPicker -> {
                val groupPickerHolder = holder as CustomGroupPickerHolder
                val group = customGroupItems[position]

                // Use the custom name if set, otherwise fall back to originalName, then to the section title
                val displayName = group.customName ?: group.originalName ?: groupPickerHolder.itemView.context.getString(R.string.custom_groups_header_title)
                // Only null moves on to the next name: an empty customName is shown as empty, and
                // the section title from resources appears only when both names are null.
                groupPickerHolder.titleTextView.text = displayName

                // Set the accent color indicator
                val accentColorHex = group.accentColor
                // Only a non-blank value is parsed; null, empty or whitespace hides the indicator.
                if (!accentColorHex.isNullOrBlank()) {
                    try {
                        // Spaces around the value are trimmed first, so " #FF8800 " parses.
                        // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few color names and
                        // throws IllegalArgumentException for anything else, which the catch below
                        // turns into a hidden indicator.
                        val colorInt = Color.parseColor(accentColorHex.trim())
                        // If the background is already a GradientDrawable, modify its color
                        // Otherwise, set a new color directly
                        val background = groupPickerHolder.accentColorIndicator.background
                        if (background is GradientDrawable) {
                            val drawable = background.mutate() as GradientDrawable // mutate to avoid affecting other views
                            drawable.setColor(colorInt)
                            groupPickerHolder.accentColorIndicator.background = drawable
                        } else {
                            // Fallback if background is not a GradientDrawable, use setBackgroundColor
                            groupPickerHolder.accentColorIndicator.setBackgroundColor(colorInt)
                        }
                        // The indicator is made visible only after the color is applied, so a
                        // recycled row that was hidden earlier shows again.
                        groupPickerHolder.accentColorIndicator.visibility = View.VISIBLE
                    } catch (e: IllegalArgumentException) {
                        // Invalid color format
                        groupPickerHolder.accentColorIndicator.visibility = View.GONE
                    }
                } else {
                    // No accent color, hide the indicator
                    groupPickerHolder.accentColorIndicator.visibility = View.GONE
                }


                // Set the click listener for the entire item view
                groupPickerHolder.itemView.setOnClickListener(
                    DispatchClickListener(
                        groupSelectListener!!,
                        group,
                        19
                    )
                )
            }
        }
    }

    /** The selected option row, where a choice dialog scrolls when it shows. */
    override fun getPosition(): Int = findSelectedIndex()

    /**
     * Scans timezoneNewItems from the start and returns the first selected index, so [a, b
     * selected, c selected] gives 1. Other modes leave that list empty unless it is assigned, so
     * for them the result is -1.
     */
    fun findSelectedIndex(): Int {
        for (i in 0 until timezoneNewItems.size) {
            if (timezoneNewItems[i].isSelected) {
                return i
            }
        }
        // An empty list also ends here, so anyone scrolling to this value has to handle -1.
        return -1 // Return -1 if no item is selected
    }
}
