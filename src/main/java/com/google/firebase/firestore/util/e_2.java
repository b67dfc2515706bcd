/*
 * Runnable that passes its target b and argument c to one of five static helpers, picked by the
 * type code a.
 */
package com.google.firebase.firestore.util;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class e_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public e_2(Object target, Object argument, int type) {
        a = type;
        b = target;
        c = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = a;
        // Codes 0 to 3 each return after their call, so only a code outside that range reaches the
        // ExponentialBackoff call at the end.
        if (type == 0) {
            AsyncQueue.SynchronizedShutdownAwareExecutor.a((TaskCompletionSource) b, (Callable) c);
            return;
        }
        if (type == 1) {
            ThrottledForwardingExecutor.a((ThrottledForwardingExecutor) b, (Runnable) c);
            return;
        }
        if (type == 2) {
            AsyncQueue.e((AsyncQueue) b, (AsyncQueue.TimerId) c);
            return;
        }
        if (type == 3) {
            BackgroundQueue.a((BackgroundQueue) this.b, (Runnable) this.c);
            return;
        }

        // Also reached by negative codes.
        ExponentialBackoff.a((ExponentialBackoff) this.b, (Runnable) this.c);
    }
}
