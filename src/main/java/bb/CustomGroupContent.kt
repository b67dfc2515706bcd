package bb

/**
 * A channel, film or series offered to a custom group: type (LIVE, VOD or SERIE) and id name it,
 * original is the entity it was read from.
 */
data class CustomGroupContent(
    val type: String,
    val id: Long,
    val title: String,
    val subtitle: String?,
    val groupName: String?,
    val secondaryText: String?,
    val imageUrl: String?,
    val playlistId: Long,
    val original: Any?
) {
    /** The playlist the item comes from. */
    val source: Long get() = playlistId
}
