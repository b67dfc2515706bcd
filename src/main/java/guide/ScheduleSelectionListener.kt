package guide

import app.ui.ProgramEntry

/** Told by the guide grid when the selected programme changes; null when none is selected. */
interface ScheduleSelectionListener {
    fun onSelectionChanged(schedule: ProgramEntry?)
}
