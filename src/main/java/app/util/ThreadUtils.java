package app.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state of the update threads: the low-memory mode that shrinks EPG batches, and the
 * pause flag an EPG import reads once before it writes.
 */
public final class ThreadUtils {
    /** Set while the heap is over 85 % full; batches shrink and inserts slow down. */
    public static final AtomicBoolean lowMemoryMode = new AtomicBoolean(false);
    /** Set while EPG imports should commit in small steps so that readers get in between. */
    public static final AtomicBoolean pauseActive = new AtomicBoolean(false);

    private ThreadUtils() {
    }

    /** Updates the low-memory mode and, while it holds, lets other threads run for a moment. */
    public static void throttle() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        lowMemoryMode.set(used > runtime.maxMemory() * 0.85);
        if (lowMemoryMode.get()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Ends the step-by-step import mode once an import has been handed its value. */
    public static void release() {
        pauseActive.set(false);
    }
}
