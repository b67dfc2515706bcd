package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Posted focus request: a list gives focus to its first laid-out row (kinds 0 and 1: the live
 * guide's grid after a reset; 12 and 13: dialog lists), or takes it itself when no row is laid out.
 */
class RequestFocusRunnable(val view: View, val kind: Int) : Runnable {
    override fun run() {
        val list = view as? RecyclerView
        val first = list?.findViewHolderForAdapterPosition(0)?.itemView
        if (first == null || !first.requestFocus()) view.requestFocus()
    }
}
