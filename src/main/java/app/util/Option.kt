/*
 * A TimezoneRow for one offset choice, with selection and system flags.
 */
package app.util

internal data class Option(
    val offsetMinutes: Int,
    val title: String,
    val subtitle: String? = null,
    val isSelected: Boolean,
    val isSystem: Boolean
) : TimezoneRow()
