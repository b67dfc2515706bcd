package app.ui

/** A colour choice of the subtitle-style picker (SelectionListAdapter kind 3). */
class SubtitleColorItem(val id: Int, val labelRes: Int, val color: Int)
