/*
 * Restores focus to a channel row by its id and position. Then, 200 ms later, it posts
 * DelayedScrollRunnable with the same bounds, refs and smooth flag. The channel id ref must hold a
 * String, or the cast throws.
 */
package app.ui

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

class FocusRestoreRunnable(
    private val bounds: Rect,
    private val recyclerView: RecyclerView,
    private val fragment: EpgFragment,
    private val focusedPosition: Ref.IntRef,
    private val focusedChannelId: Ref.ObjectRef<*>,
    private val smooth: Boolean
) : Runnable {
    override fun run() {
        EpgFragment.restoreFocus(fragment, recyclerView, focusedChannelId.element as String, focusedPosition.element)
        recyclerView.postDelayed(
            DelayedScrollRunnable(bounds, recyclerView, fragment, focusedPosition, focusedChannelId, smooth),
            200L
        )
    }
}
