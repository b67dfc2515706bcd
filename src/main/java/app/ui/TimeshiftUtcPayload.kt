/*
 * Pairs a timeshift start-parameter string with a duration in minutes.
 */
package app.ui

internal data class TimeshiftUtcPayload(
    val startParameter: String,
    val durationMinutes: Long
)
