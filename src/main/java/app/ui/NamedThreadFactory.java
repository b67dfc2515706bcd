/*
 * Names each new thread with a number taken from a per-factory AtomicInteger, so concurrent
 * newThread calls on one factory never get the same number.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

/**
 * Fabrique de threads nommés.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;  // 0 = NavigatorWorker, autre = arch_disk_io
    public final java.util.concurrent.atomic.AtomicInteger counter;

    /**
     * Kind 1 starts counting at 0 and every other kind at 1: the first thread is
     * "NavigatorWorker-1" for kind 0, "arch_disk_io_0" for kind 1 and "arch_disk_io_1" for kind 2.
     */
    public NamedThreadFactory(int kind) {
        this.kind = kind;
        switch (kind) {
            default:
                this.counter = new java.util.concurrent.atomic.AtomicInteger(1);
                break;
            case 1:
                this.counter = new java.util.concurrent.atomic.AtomicInteger(0);
                break;
        }
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(runnable, "NavigatorWorker-" + counter.getAndIncrement());
                // NORM_PRIORITY minus one gives priority 4.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
            default: {
                Thread t = new Thread(runnable);
                int id = counter.getAndIncrement();
                t.setName("arch_disk_io_" + id);
                return t;
            }
        }
    }
}
