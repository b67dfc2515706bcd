/*
 * Consumer that casts its value to a FirestoreClient and acts on it by the type code a: codes 0
 * and 1 pass it to PersistentCacheIndexManager, and any other code calls deleteAllFieldIndexes on
 * the client.
 */
package com.google.firebase.firestore;

import com.google.firebase.firestore.core.FirestoreClient;

import function.ValueConsumer;

public final class v_2 implements ValueConsumer {
    public final int a;

    public v_2(int type) {
        a = type;
    }

    @Override
    public final void accept(Object value) {
        int type = a;
        FirestoreClient client = (FirestoreClient) value;
        if (type == 0) {
            PersistentCacheIndexManager.b(client);
        } else if (type == 1) {
            PersistentCacheIndexManager.a(client);
        } else {
            client.deleteAllFieldIndexes();
        }
    }
}
