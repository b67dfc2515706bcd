package com.google.crypto.tink.internal;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Base of the app's shared SQL statements (not part of Tink; the name comes from the first
 * commit): c gives the SQL, a acquires the statement and l releases it.
 */
public abstract class h_2 extends SharedSQLiteStatement {

    public h_2(RoomDatabase database) {
        super(database);
    }

    public abstract String c();

    @Override
    protected String createQuery() {
        return c();
    }

    public final SupportSQLiteStatement a() {
        return acquire();
    }

    public final void l(SupportSQLiteStatement statement) {
        release(statement);
    }
}
