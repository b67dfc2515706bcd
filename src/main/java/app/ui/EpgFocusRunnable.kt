/*
 * Moves focus to one adapter position of an EPG RecyclerView when run, then updates the fragment's
 * focus and drawer flags according to whether focus was taken. The public constructor used picks
 * the mode through its argument order. Kind 0 restores grid focus after a refresh and falls back
 * to the fragment's retry when nothing accepts focus. Kind 1 focuses a row's item view and records
 * the activity time only on success.
 */
package app.ui

import android.os.SystemClock
import com.albevo.wave_iptv.EpgFragment

class EpgFocusRunnable private constructor(
    val kind: Int,
    val recyclerView: androidx.recyclerview.widget.RecyclerView,
    val position: Int,
    val fragment: EpgFragment
) : Runnable {

    /**
     * Argument order (recyclerView, position, fragment) selects kind 1, the row-focus mode.
     */
    constructor(recyclerView: androidx.recyclerview.widget.RecyclerView, position: Int, fragment: EpgFragment) :
            this(1, recyclerView, position, fragment)

    /**
     * Argument order (fragment, recyclerView, position) selects kind 0, the grid-refresh mode.
     */
    constructor(fragment: EpgFragment, recyclerView: androidx.recyclerview.widget.RecyclerView, position: Int) :
            this(0, recyclerView, position, fragment)

    override fun run() {
        when (kind) {
            0 -> {
                // Does nothing unless a grid refresh is pending and the fragment is in GRID view
                // mode.
                if (fragment.gridRefreshPending && fragment.viewMode == EpgAdapter2.GRID) {
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                    // If the holder at position is not laid out yet, the RecyclerView itself
                    // becomes the focus target.
                    val textView = viewHolder?.itemView ?: recyclerView

                    // The item is tried first, then the list, and retryGridFocus runs only when
                    // both refuse focus, so the pending flag survives until a later attempt
                    // succeeds.
                    if (!textView.requestFocus() && !recyclerView.requestFocus()) {
                        fragment.retryGridFocus()
                    } else {
                        fragment.gridRefreshPending = false
                        fragment.gridFocusRetries = 0
                        fragment.integratedMenuFocus = false

                        // drawerLayout is null-checked before getDrawerLayout() is called on it.
                        if (fragment.focusRestored && fragment.drawerLayout != null &&
                            fragment.getDrawerLayout().isOpen()) {
                            fragment.channelsLoaded = true
                            fragment.enableHardwareLayer()
                        }

                        if (fragment.drawerOpen && fragment.drawerSyncPending) {
                            fragment.collapseStaticMenu(true)
                        }

                        // These two flags are cleared only after the checks above have read them,
                        // so that ordering matters.
                        fragment.focusRestored = false
                        fragment.drawerOpen = false

                        if (fragment.gridFocusPending) {
                            fragment.gridFocusPending = false
                            fragment.groupChangeInProgress = false
                        }
                    }
                }
            }
            else -> {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                
                if (viewHolder != null) {
                    // The flag is raised before requestFocus runs and cleared again at the else
                    // branch when focus is not taken.
                    fragment.groupFocusPending = true
                }
                
                val hasFocus = viewHolder?.itemView?.requestFocus() ?: false

                if (hasFocus) {
                    fragment.catchupResolved = true
                    // SystemClock.uptimeMillis is monotonic and excludes deep sleep, so the stored
                    // time is not affected by wall-clock changes.
                    fragment.lastLoadTime = SystemClock.uptimeMillis()
                    fragment.updateLastActivityTime()
                } else {
                    fragment.groupFocusPending = false
                }
            }
        }
    }
}
