package guide

/** Told by the guide's schedule when its visible time range moves. */
interface TimelineScrollListener {
    fun onTimeRangeUpdated()
}
