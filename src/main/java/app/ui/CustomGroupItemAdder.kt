/*
 * Runs filmAdapter.a for the group and stream on the calling thread, then posts a DispatchTask to
 * the UI thread with the result and a display name.
 */
package app.ui

import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

class CustomGroupItemAdder(
    private val activity: FilmsActivity,
    private val group: GroupEntity?,
    private val playlistId: Long,
    private val userId: Long,
    private val contentType: String,
    private val streamId: Long,
) : Runnable {
    override fun run() {
        // Stays null if the call throws, so DispatchTask gets null rather than false.
        var success: Boolean? = null
        try {
            success = activity.filmAdapter.a(
                group!!.id,
                playlistId,
                userId,
                contentType,
                streamId
            )
        } catch (e: Exception) {
            Log.e("FadeMove", "addItemToCustomGroup: unable to add item", e)
        }

        // Blank names are skipped: a customName of "  " falls through to originalName, then to the
        // header string.
        val feedbackName = group?.customName?.takeUnless { it.trim().isEmpty() }
            ?: group?.originalName?.takeUnless { it.trim().isEmpty() }
            ?: activity.getString(R.string.custom_groups_header_title)
        activity.runOnUiThread(DispatchTask(activity, success, feedbackName, 4))
    }
}
