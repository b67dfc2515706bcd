/*
 * Requests focus for the RecyclerView item at a position held in a shared IntRef. The position is
 * read when run executes, so the caller can change the IntRef after posting. Both kinds do nothing
 * once the fragment is no longer added. Kind 0 also logs a warning when no view holder is found,
 * while every other kind ignores that case.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

internal class ScrollFocusRunnable(
    private val fragment: EpgFragment,
    private val recyclerView: RecyclerView,
    private val targetPosition: Ref.IntRef,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                // A posted runnable can fire after the fragment is detached; isAdded skips the
                // focus request then.
                if (fragment.isAdded) {
                    // Returns null when the item at that position is not currently laid out, for
                    // example still off screen after a scroll.
                    val holder = recyclerView.findViewHolderForAdapterPosition(targetPosition.element)
                    if (holder?.itemView != null) {
                        holder.itemView.requestFocus()
                    } else {
                        androidx.media3.exoplayer.analytics.InlineHelpers.logWarning(
                            targetPosition.element,
                            "Sticky Scroll DOWN Grid: ViewHolder pour cible ",
                            " non trouvé après délai.",
                            "com.albevo.wave_iptv.EpgFragment"
                        )
                    }
                }
                return
            }

            else -> {
                if (fragment.isAdded) {
                    val holder = recyclerView.findViewHolderForAdapterPosition(targetPosition.element)
                    if (holder?.itemView != null) {
                        holder.itemView.requestFocus()
                    }
                }
                return
            }
        }
    }
}
