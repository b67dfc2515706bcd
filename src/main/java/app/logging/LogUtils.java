package app.logging;

import android.util.Log;

/** Debug log of a message built in a StringBuilder. */
public final class LogUtils {
    private LogUtils() {
    }

    public static void appendAndLog(StringBuilder message, String value, String tag) {
        message.append(value);
        Log.d(tag, message.toString());
    }
}
