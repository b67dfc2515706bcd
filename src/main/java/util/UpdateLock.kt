package util

import java.util.concurrent.atomic.AtomicReference

/** Who runs an update: nobody, the automatic worker, or a manual run from the screens. */
enum class UpdateOwner { NONE, AUTO, MANUAL }

/**
 * Process-wide lock shared by the automatic worker and the manual update, so that only one of
 * them imports at a time.
 */
object UpdateLock {
    @JvmField
    val holder = AtomicReference(UpdateOwner.NONE)

    @JvmStatic
    fun tryAcquire(owner: UpdateOwner): Boolean = holder.compareAndSet(UpdateOwner.NONE, owner)

    /** Releases the lock only when [owner] holds it. */
    @JvmStatic
    fun release(owner: UpdateOwner): Boolean = holder.compareAndSet(owner, UpdateOwner.NONE)
}
