package app.ui

import org.threeten.bp.ZoneId
import java.util.concurrent.TimeUnit

/** Time-to-pixel helpers of the guide, sharing the width of one hour set by the fragment. */
object DefaultClock {
    @JvmField var widthPerHour: Int = 0
    @JvmField var zoneCache: ZoneId? = null
    @JvmField var lastSchedule: ProgramEntry? = null

    private val hourMillis = TimeUnit.HOURS.toMillis(1)

    @JvmStatic
    fun millisToPixel(millis: Long): Int =
        if (widthPerHour <= 0) 0 else (millis * widthPerHour / hourMillis).toInt()

    @JvmStatic
    fun pixelToMillis(pixels: Int): Long =
        if (widthPerHour <= 0) 0L else pixels.toLong() * hourMillis / widthPerHour

    /** Pixel position of [timeMillis] on a timeline that starts at [baseMillis]. */
    @JvmStatic
    fun timeToPixel(baseMillis: Long, timeMillis: Long): Int = millisToPixel(timeMillis - baseMillis)

    @JvmStatic
    fun pixelOffset(baseMillis: Long, timeMillis: Long): Int = timeToPixel(baseMillis, timeMillis)
}
