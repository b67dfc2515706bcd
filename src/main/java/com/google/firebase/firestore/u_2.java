/*
 * Runnable that passes its two stored objects to one of three static methods picked by the type
 * code a; codes 0 and 1 each pick one, and any other code falls through to LoadBundleTask.a.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class u_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public u_2(Object target, Object argument, int type) {
        a = type;
        b = target;
        c = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = a;
        if (type == 0) {
            LoadBundleTask.ManagedListener.a((LoadBundleTask.ManagedListener) this.b, (LoadBundleTaskProgress) this.c);
        } else if (type == 1) {
            FirebaseFirestore.a((FirebaseFirestore) this.b, (TaskCompletionSource) this.c);
        } else {
            LoadBundleTask.a((LoadBundleTask) this.b, (OnProgressListener) this.c);
        }
    }
}
