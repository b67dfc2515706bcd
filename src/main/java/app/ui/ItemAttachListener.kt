package app.ui

import android.view.View

/**
 * Attach-state listener; [kind] picks the target. Kind 0: a guide row holder
 * ([ProgramGuideRowViewHolder]) registers its window focus listener while attached and removes it
 * when detached, so recycled rows leave no listener behind.
 */
class ItemAttachListener(val target: Any, val kind: Int) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        when (kind) {
            0 -> {
                val holder = target as ProgramGuideRowViewHolder
                view.viewTreeObserver.removeOnGlobalFocusChangeListener(holder.focusListener)
                view.viewTreeObserver.addOnGlobalFocusChangeListener(holder.focusListener)
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> view.viewTreeObserver.removeOnGlobalFocusChangeListener((target as ProgramGuideRowViewHolder).focusListener)
        }
    }
}
