/*
 * Runs one action on a view, chosen by actionId: actions 0 to 2 and 6 to 11 set it GONE, 3 to 5
 * request focus, 12 requests focus under conditions, and 13 and any other id show the soft
 * keyboard for it.
 */
package app.customgroups

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.isGone

public class ViewActionRunnable(
    private val view: View,
    private val actionId: Int
) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                view.isGone = true
    // Unlike the other hide actions, this one also resets alpha to 1, fully opaque.
    view.alpha = 1.0f
            }
            1 -> {
                view.isGone = true
    }
            2 -> {
                view.isGone = true
    }
            3 -> {
                view.requestFocus()
    }
            4 -> {
                view.requestFocus()
    }
            5 -> {
                val focusView = view
    focusView.requestFocus()
            }
            6 -> {
                view.isGone = true
    }
            7 -> {
                view.isGone = true
    }
            8 -> {
                view.isGone = true
    }
            9 -> {
                view.isGone = true
    }
            10 -> {
                view.isGone = true
    }
            11 -> {
                view.isGone = true
    }
            12 -> {
                // Focus is requested only when the view is attached to a window, can take focus
                // and does not already hold it.
                if (view.windowToken != null && view.isFocusable && !view.isFocused) {
                    view.requestFocus()
    }
            }
            13 -> {
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Unlike the else branch, which passes SHOW_IMPLICIT, this call passes no flags.
                imm.showSoftInput(view, 0)
            }
            else -> {
                val imm = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
                imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
