package model

/**
 * What the screens show of an update: whether one runs, its status text, its percentage, and
 * when an update last completed successfully (0 when none has yet).
 */
data class UpdateState(
    @JvmField val isUpdating: Boolean = false,
    @JvmField val status: String = "",
    @JvmField val progress: Int = 0,
    @JvmField val completedAt: Long = 0L
)
