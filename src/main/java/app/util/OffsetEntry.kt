/*
 * Holds an offset in minutes together with its label and description.
 */
package app.util

data class OffsetEntry(
    val offsetMinutes: Int,
    val label: String,
    val description: String
)
