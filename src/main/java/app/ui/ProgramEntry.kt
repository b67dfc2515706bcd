package app.ui

/**
 * One programme in the guide grid: its times in epoch milliseconds, the channel it airs on and
 * the source row it comes from ([program], an EPGEntity when loaded from the database). An entry
 * with no programme fills a gap in a channel's schedule.
 */
data class ProgramEntry(
    val id: Long,
    val channel: Any?,
    val startTime: Long,
    val endTime: Long,
    val title: String?,
    val logoUrl: String?,
    val program: Any?,
    val isClickable: Boolean = program != null
) {
    val start: Long get() = startTime
    val end: Long get() = endTime

    fun isCurrent(now: Long = System.currentTimeMillis()): Boolean = now in startTime until endTime

    fun durationMillis(): Long = endTime - startTime
}
