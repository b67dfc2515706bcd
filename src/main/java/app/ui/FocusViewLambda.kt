/*
 * Acts as a function returning the view that should take focus, trying candidates in a fixed order
 * and returning the first non-null one. Each candidate except the active content view goes through
 * EpgFragment.asFocusable, and the fragment's root is the last resort.
 */
package app.ui

import android.view.View
import com.albevo.wave_iptv.EpgFragment

/** Picks the view that should take focus, falling back through the fragment's main views. */
internal class FocusViewLambda(
    private val viewId: Int,
    private val fragment: EpgFragment,
    private val preferFocusable: Boolean
) : () -> View? {
    override fun invoke(): View? {
        val root = fragment.view ?: return null
        val explicit =
            if (viewId == View.NO_ID) null else EpgFragment.asFocusable(root.findViewById<View>(viewId))
        if (explicit != null) return explicit

        // preferFocusable only moves the active content view ahead of the activity's current
        // focus; when it is false, current focus is tried first and the content view comes next.
        if (preferFocusable) {
            val preferredContent = fragment.getActiveContentView()
            if (preferredContent != null) return preferredContent
        }

        val current = EpgFragment.asFocusable(fragment.activity?.currentFocus)
        if (current != null) return current

        if (!preferFocusable) {
            val fallbackContent = fragment.getActiveContentView()
            if (fallbackContent != null) return fallbackContent
        }

        val guides = EpgFragment.asFocusable(fragment.channelsMenuItem)
        if (guides != null) return guides

        val category = EpgFragment.asFocusable(fragment.categoryRecyclerView)
        if (category != null) return category

        return fragment.getActiveContentView() ?: EpgFragment.asFocusable(root)
    }
}
