package date

import org.threeten.bp.LocalDate

/** The calendar day the guide compares against to notice a change of day. */
object CalendarDay {
    @JvmStatic
    fun today(): LocalDate = LocalDate.now()
}
