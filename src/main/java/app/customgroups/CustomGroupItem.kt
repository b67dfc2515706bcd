package app.customgroups

/** An item of a custom group, keyed by content type and id together. */
data class CustomGroupItem(val type: String, val id: Long)
