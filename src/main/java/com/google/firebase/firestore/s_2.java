/*
 * Event listener that forwards each value and error, together with its target b, to one of three
 * static handlers picked by the type code a.
 */
package com.google.firebase.firestore;

import flow.SnapshotProducer;

public final class s_2 implements EventListener {
    public final int a;
    public final Object b;

    public s_2(Object target, int type) {
        a = type;
        b = target;
    }

    @Override // com.google.firebase.firestore.EventListener
    public final void onEvent(Object value, FirebaseFirestoreException error) {
        // Code 0 expects a DocumentSnapshot, 1 a QuerySnapshot and any other code a Void; a
        // non-null value of another type throws ClassCastException.
        switch (a) {
            case 0:
                FirestoreKt$snapshots$1.b((SnapshotProducer) b, (DocumentSnapshot) value, error);
                break;
            case 1:
                FirestoreKt$snapshots$2.a((SnapshotProducer) b, (QuerySnapshot) value, error);
                break;
            default:
                FirebaseFirestore.h((Runnable) b, (Void) value, error);
                break;
        }
    }
}
