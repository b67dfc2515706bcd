package app.ui

/** Told when the guide's time range or data change. */
interface ProgramGuideUpdateListener {
    fun onGuideRangeChanged()
    fun onGuideDataChanged()
}
