package app.ui.adapter

/** The group picked in a section's list. */
data class GroupSelectionResult(val groupId: Long) {
    val itemId: Long get() = groupId
}
