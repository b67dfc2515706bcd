package guide

import android.view.View

/** Told by the guide grid when focus moves between two views inside it. */
interface ChildFocusListener {
    fun onRequestChildFocus(oldFocus: View?, newFocus: View?)
}
