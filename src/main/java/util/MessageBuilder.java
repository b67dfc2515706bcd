package util;

import v2.MigrationDatabase;

/**
 * Runs several SQL statements of a migration step in order.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static void executeAll(MigrationDatabase database, String... statements) {
        for (String sql : statements) {
            database.execSQL(sql);
        }
    }
}
