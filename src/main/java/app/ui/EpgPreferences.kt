package app.ui

/** The guide's saved choices in IPTVPrefs. */
object EpgPreferences {
    /** Remembers the day the guide shows (epoch milliseconds); throws before the application starts. */
    fun saveDateTime(dateTime: Long) {
        AppContextProvider.getAppContext()
            .getSharedPreferences("IPTVPrefs", 0)
            .edit()
            .putLong("epg_selected_date_time", dateTime)
            .apply()
    }
}
