/*
 * Callable that hands its three stored objects to a job picked by the type code a and returns that
 * job's value.
 */
package com.google.firebase.firestore;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkTagDao;

import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.util.Function;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import work.WorkOperation;

public final class k_2 implements Callable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public k_2(Object first, Object second, Object third, int type) {
        a = type;
        b = first;
        c = second;
        d = third;
    }

    @Override
    public final Object call() {
        int type = a;
        if (type == 0) {
            return FirebaseFirestore.j((FirebaseFirestore) b, (Transaction.Function) c, (com.google.firebase.firestore.core.Transaction) d);
        }
        if (type == 1) {
            // The argument order differs from the field order here: the client b is passed last.
            return FirestoreClient.b((TransactionOptions) c, (Function) d, (FirestoreClient) b);
        }

        WorkDatabase database = ((WorkOperation) b).database;
        WorkTagDao dao = database.A();
        // The list dao.u returns for the string d is appended to the caller's list c as a side
        // effect; the value returned comes from a second lookup on the same string.
        ArrayList tags = dao.u((String) d);
        ((ArrayList) c).addAll(tags);
        return database.z().u((String) d);
    }
}
