package app.customgroups

import androidx.recyclerview.widget.RecyclerView

/** Gives focus to the row at position once the layout manager has laid it out. */
class FocusRunnable(
    private val layoutManager: RecyclerView.LayoutManager,
    private val position: Int,
    private val kind: Int = 0
) : Runnable {
    override fun run() {
        layoutManager.findViewByPosition(position)?.requestFocus()
    }
}
