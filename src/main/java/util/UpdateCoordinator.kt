package util

/**
 * Remembers which kind of update (automatic or manual) the app is in, so that the automatic
 * scheduling can tell a manual run is going on.
 */
object UpdateCoordinator {
    @Volatile
    private var currentMode: UpdateOwner = UpdateOwner.MANUAL

    @JvmStatic
    fun getMode(): UpdateOwner = currentMode

    @JvmStatic
    fun setMode(newMode: UpdateOwner) {
        currentMode = newMode
    }
}
