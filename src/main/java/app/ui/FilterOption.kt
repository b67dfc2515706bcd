package app.ui

/**
 * Pairs a shown title with its value. isDefaultValue flags the default option.
 */
data class FilterOption(
    val displayTitle: String,
    val value: String,
    val isDefaultValue: Boolean
) {
    /** The guide's name for [value]: the ISO date or part-of-day key of the option. */
    val apiValue: String get() = value

    companion object {
        /** The guide's form: [apiValue] is the value, [isSelected] marks the current option. */
        operator fun invoke(displayTitle: String, apiValue: String, isSelected: Boolean): FilterOption =
            FilterOption(displayTitle, apiValue, isSelected)
    }
}
