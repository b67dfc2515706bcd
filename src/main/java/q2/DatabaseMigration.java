package q2;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import v2.MigrationDatabase;

/**
 * A Room migration whose step works on the MigrationDatabase view of the database.
 */
public abstract class DatabaseMigration extends Migration {

    public DatabaseMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    public abstract void apply(MigrationDatabase database);

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        apply(new MigrationDatabase(database));
    }
}
