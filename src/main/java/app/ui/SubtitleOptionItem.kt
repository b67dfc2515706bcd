package app.ui

/** A text choice of the subtitle-style picker (SelectionListAdapter kind 4); its id is the style value. */
class SubtitleOptionItem(@JvmField val value: Int, val label: Int) {
    val id: Int get() = value
}
