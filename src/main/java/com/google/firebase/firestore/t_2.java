/*
 * Kotlin Function0 that passes its ListenerRegistration to one of two static methods, chosen by
 * whether the type code a is zero, and returns that method's result.
 */
package com.google.firebase.firestore;

import kotlin.jvm.functions.Function0;

public final class t_2 implements Function0 {
    public final int a;
    public final ListenerRegistration b;

    public t_2(ListenerRegistration registration, int type) {
        a = type;
        b = registration;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        if (a != 0) {
            return FirestoreKt$snapshots$2.b(b);
        }

        return FirestoreKt$snapshots$1.a(b);
    }
}
