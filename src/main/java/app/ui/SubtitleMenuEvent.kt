package app.ui

/** Rows of the player's subtitle menu: the subtitle tracks, or a search on OpenSubtitles. */
enum class SubtitleMenuEvent {
    TRACKS,
    SEARCH_ONLINE
}
