/*
 * Creates three shared static instances once, at class initialisation, and offers checkNotNull,
 * which throws a NullPointerException carrying the given message when its argument is null.
 */
package app.util2;

import androidx.emoji2.text.o_2;

import app.common.SharedTask;
import app.listener.AppUtils;

public abstract class NullChecks {
    public static final o_2 primaryWorker;
    public static final SharedTask secondaryWorker;
    public static final AppUtils tertiaryWorker;

    static {
        primaryWorker = new o_2(2);
        secondaryWorker = new SharedTask(4);
        tertiaryWorker = new AppUtils(5);
    }

    public static void checkNotNull(final Object object, final String s) {
        if (object == null) {
            throw new NullPointerException(s);
        }
    }
}
