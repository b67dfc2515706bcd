package util;

import v2.c_2;

/**
 * Runs several SQL statements of a migration step in order.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static void executeAll(c_2 database, String... statements) {
        for (String sql : statements) {
            database.h(sql);
        }
    }
}
