package guide

import android.view.View
import app.ui.ProgramEntry

/** Told by the guide grid when the selected programme changes or a programme is long-pressed. */
interface ScheduleSelectionListener {
    fun onSelectionChanged(schedule: ProgramEntry?)

    fun onProgramItemLongClicked(anchorView: View, channelId: String, program: ProgramEntry): Boolean
}
