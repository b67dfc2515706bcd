package app.ui

import android.text.SpannedString

/** Channel row data: id, display name, logo, stream URL, EPG id and timeshift flag. */
data class SimpleChannel(
    val id: String,
    val name: SpannedString,
    val logoUrl: String?,
    val videoUrl: String,
    val tvgId: String,
    val hasTimeshift: Boolean
) : ChannelListItem
