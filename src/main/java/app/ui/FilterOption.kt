package app.ui

/**
 * Pairs a shown title with its value. isDefaultValue flags the default option.
 */
data class FilterOption(
    val displayTitle: String,
    val value: String,
    val isDefaultValue: Boolean
)
