package v2;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The database as the migration steps use it: execSQL runs SQL (with bound arguments or none),
 * query reads.
 */
public final class MigrationDatabase {

    public final SupportSQLiteDatabase database;

    public MigrationDatabase(SupportSQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    public Cursor query(String sql) {
        return database.query(sql);
    }
}
