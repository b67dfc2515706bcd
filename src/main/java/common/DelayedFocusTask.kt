package common

import android.view.View

/**
 * The second focus step of a focus request (androidx.activity.DispatchRunnable kind 27 posts it
 * 100 ms later): the view takes focus again if a layout pass took it away meanwhile.
 */
class DelayedFocusTask(@JvmField val request: Any, @JvmField val view: View, @JvmField val kind: Int) : Runnable {
    override fun run() {
        if (view.isAttachedToWindow && view.isShown && !view.hasFocus()) view.requestFocus()
    }
}
