package logging;

import android.util.Log;

/** Debug log of a message built in a StringBuilder, ended by a code (a result code, a count). */
public final class LogHelper {
    private LogHelper() {
    }

    public static void logWithCode(StringBuilder message, int code, String tag) {
        message.append(code);
        Log.d(tag, message.toString());
    }
}
