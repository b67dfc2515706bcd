package app.ui.adapter

/**
 * One row of the custom-group content grid. fallbackSubtitle shows when subtitle is blank;
 * detail is the live channel's group line; selected tells whether the item is in the group.
 */
data class ChannelRow(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val fallbackSubtitle: String?,
    val logoUrl: String?,
    val playlistId: Long,
    val type: String,
    val original: Any?,
    val selected: Boolean,
    val detail: String?
) {
    val isAdded: Boolean get() = selected
    val channelId: Long get() = id
}
