package q2;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import v2.c_2;

/**
 * A Room migration whose step works on the c_2 view of the database.
 */
public abstract class a_2 extends Migration {

    public a_2(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    public abstract void a(c_2 database);

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        a(new c_2(database));
    }
}
