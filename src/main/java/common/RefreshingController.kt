package common

/** Something that reloads its content on request while it is active. */
interface RefreshingController {
    val isActive: Boolean

    fun refresh()
}
