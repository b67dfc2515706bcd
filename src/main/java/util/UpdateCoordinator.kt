package util

/**
 * Remembers which kind of update (automatic or manual) the app is in. MANUAL is the resting mode:
 * the update service sets it again when a run ends.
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
