/*
 * Reacts to focus changes across a view tree in one of two modes chosen by kind. Kind 0 resolves
 * the resource entry names of the old and new focused views and logs any lookup error. Every other
 * kind records the time of each focus change on the fragment. When the fragment still needs focus
 * restored and the new focus lands on a top menu item in grid mode, it schedules a scroll to the
 * current group. When the fragment is paused and has been idle longer than its cache expiry, it
 * reloads the grid programs.
 */
package app.ui

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

class EpgFocusListener(
    private val kind: Int,
    private val fragment: EpgFragment
) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        when (kind) {
            0 -> {
                try {
                    oldFocus?.let { view ->
                        if (view.id != View.NO_ID) {
                            fragment.getResources().getResourceEntryName(view.id)
                        }
                    }
                    newFocus?.let { view ->
                        if (view.id != View.NO_ID) {
                            fragment.getResources().getResourceEntryName(view.id)
                        }
                    }
                } catch (exception: Exception) {
                    Log.e(
                        "com.albevo.wave_iptv.EpgFragment",
                        "Erreur lors du log de changement de focus",
                        exception
                    )
                }
            }
            else -> {
                // The old timestamp is read before it is overwritten. This makes the idle check
                // below measure the gap since the previous focus change, not zero.
                val previousActivity = fragment.lastPlaybackTime
                fragment.lastPlaybackTime = System.currentTimeMillis()

                if (fragment.focusRestoreNeeded && !fragment.focusOrderSet) {
                    // Returning here exits the whole method, so the stale-data check below is also
                    // skipped when there is no recycler.
                    val recycler = fragment.recyclerView ?: return

                    val menuIds = listOf(
                        R.id.menuFilmsClickable,
                        R.id.menuSeriesClickable,
                        R.id.menuChainesClickable,
                        R.id.menuSearchClickable,
                        R.id.menuSettingsClickable
                    )

                    val isMenuFocused = newFocus?.id in menuIds
                    if (isMenuFocused && fragment.viewMode == EpgAdapter2.GRID) {
                        // The scroll is posted on the background handler with a 300 ms delay
                        // instead of running inline.
                        fragment.backgroundHandler.postDelayed(
                            ScrollToGroupRunnable(fragment, recycler), 300L
                        )
                    }
                }

                if (fragment.isPaused && !fragment.focusOrderSet) {
                    // For example, if the previous change was 10 minutes ago and the expiry were 5
                    // minutes, the refresh runs. Clearing isPaused first stops the next focus
                    // change from triggering it again.
                    if (System.currentTimeMillis() - previousActivity > fragment.cacheExpiryMillis) {
                        fragment.isPaused = false
                        fragment.refreshGridPrograms()
                    }
                }
            }
        }
    }
}
