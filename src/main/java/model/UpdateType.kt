package model

/**
 * The stages of the automatic update, in the order the worker runs them.
 */
enum class UpdateType(val label: String) {
    CONTENT("films"),
    SERIES("series"),
    CHANNELS("channels"),
    EPG("epg")
}
