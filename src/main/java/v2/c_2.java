package v2;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The database as the migration steps use it: h and n run SQL (n with bound arguments), C queries.
 */
public final class c_2 {

    public final SupportSQLiteDatabase database;

    public c_2(SupportSQLiteDatabase database) {
        this.database = database;
    }

    public void h(String sql) {
        database.execSQL(sql);
    }

    public void n(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    public Cursor C(String sql) {
        return database.query(sql);
    }
}
