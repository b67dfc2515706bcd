package util

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Timings of one EPG import: time spent inserting programmes into the staging table and time
 * spent promoting them. The run in progress is reachable through [current].
 */
class EpgStats {
    private val insertNanos = AtomicLong()
    private val commitNanos = AtomicLong()

    fun addInsert(nanos: Long) {
        insertNanos.addAndGet(nanos)
    }

    fun addCommit(nanos: Long) {
        commitNanos.addAndGet(nanos)
    }

    fun insertMillis(): Long = insertNanos.get() / 1_000_000L

    fun commitMillis(): Long = commitNanos.get() / 1_000_000L

    companion object {
        @JvmField
        val current = AtomicReference<EpgStats?>()

        @JvmStatic
        fun setCurrent(stats: EpgStats?) {
            current.set(stats)
        }
    }
}
