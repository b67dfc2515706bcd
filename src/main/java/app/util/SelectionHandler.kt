package app.util

import androidx.appcompat.app.AlertDialog

/**
 * Forwards the chosen offset (or the fixed one when the flag is set) and dismisses the dialog.
 */
class SelectionHandler(
    private val offsetMinutes: Int,
    private val onSelected: (Int, Boolean) -> Unit,
    private val dialog: AlertDialog
) : (Int, Boolean) -> Unit {
    override fun invoke(value: Int, applyAll: Boolean) {
        // With applyAll set, the picked value is ignored and the offset fixed at construction is
        // forwarded.
        val effectiveOffset = if (applyAll) offsetMinutes else value
        onSelected(effectiveOffset, applyAll)
        // Dismissed after the callback runs.
        dialog.dismiss()
    }
}
