package app.ui

/**
 * A programme of a channel's list in the live player: the channel's name, the programme's title,
 * the channel's logo, its start and end in ms, and whether it airs now.
 */
data class ItemKey(
    val name: String,
    val programme: String,
    val image: String,
    val start: Long,
    val end: Long,
    val isnow: Boolean
) {
    /** The programme's start, which identifies it and orders it in the list. */
    @JvmField
    val key: Long? = start
}
