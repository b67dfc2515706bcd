/*
 * Runs one of three jobs on its single target b, picked by the type code a: 0 runs a b_2, 1 runs a
 * BackgroundLoadTask's loader and posts the result, and any other code maintains a DiskCache under
 * its lock.
 */
package com.google.common.util.concurrent;

import android.os.Binder;

import cache.DiskCache;

import java.io.IOException;
import java.util.concurrent.Callable;

import loader.BackgroundLoadTask;

public final class z_2 implements Callable {
    public final int a;
    public final Object b;

    public z_2(Object target, int type) {
        a = type;
        b = target;
    }

    @Override
    public final Object call() throws IOException {
        int type = this.a;
        if (type == 0) {
            ((androidx.media3.exoplayer.b_2) b).run();
            return null;
        }
        if (type == 1) {
            BackgroundLoadTask task = (BackgroundLoadTask) b;
            // Marked before loading starts, so the flag is set even when the loader throws.
            task.invoked.set(true);
            Object result = null;
            try {
                android.os.Process.setThreadPriority(10);
                result = task.loader.onLoadInBackground();
                Binder.flushPendingCommands();
            } catch (Throwable th) {
                try {
                    task.cancelled.set(true);
                    throw th;
                } finally {
                    task.postResult(result);
                }
            }
            task.postResult(result);
            return result;
        }

        DiskCache cache;
        cache = (DiskCache) b;
        // Only a cache with a writer is trimmed; a rebuild also resets operationCount to 0.
        synchronized (cache) {
            if (((DiskCache) b).writer != null) {
                ((DiskCache) b).trim();
                if (((DiskCache) b).needsRebuild()) {
                    ((DiskCache) b).rebuild();
                    ((DiskCache) b).operationCount = 0;
                }
            }

            return null;
        }
    }
}
