package guide

/** Told by the guide's schedule when its channels and programmes change. */
interface ScheduleListener {
    fun onSchedulesUpdated()
}
