package app.ui

/** Rows of the player's subtitle menu: the subtitle tracks, a search on OpenSubtitles, or the subtitle-style picker. */
enum class SubtitleMenuEvent {
    TRACKS,
    SEARCH_ONLINE,
    STYLE
}
