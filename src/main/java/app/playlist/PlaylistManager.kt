/*
 * Returns the active playlist id by asking SessionManager2 on every call, and holds no state of
 * its own.
 */
package app.playlist

import android.content.Context
import app.session.SessionManager2

/** Access to the active playlist of the session. */
class PlaylistManager private constructor(private val context: Context) {
    fun getActivePlaylistId(): Long = SessionManager2.getInstance(context).getActivePlaylistId()

    companion object {
        // Each call builds a new instance on the application context, so keeping one does not hold
        // an activity.
        @JvmStatic
        fun getInstance(context: Context): PlaylistManager = PlaylistManager(context.applicationContext)
    }
}
