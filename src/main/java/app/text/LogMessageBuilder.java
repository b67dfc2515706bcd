package app.text;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * String building and log lines that the minifier moved out of their callers.
 */
public final class LogMessageBuilder {
    private LogMessageBuilder() {
    }

    /** prefix + value, e.g. a per-playlist preference key. */
    public static String concat(long value, String prefix) {
        return prefix + value;
    }

    public static StringBuilder concat(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /** a + b, open for more. */
    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /** a + value + b, open for more. */
    public static StringBuilder build(long value, String a, String b) {
        return new StringBuilder(a).append(value).append(b);
    }

    public static String build(StringBuilder sb, long value, String end) {
        return sb.append(value).append(end).toString();
    }

    public static StringBuilder startMessage(long value, String a, String b) {
        return build(value, a, b);
    }

    public static StringBuilder messageStart(long value, String a, String b) {
        return build(value, a, b);
    }

    /** a + x + b + y + c, open for more. */
    public static StringBuilder start(String a, Object x, String b, Object y, String c) {
        return new StringBuilder(a).append(x).append(b).append(y).append(c);
    }

    /** a + x + b + y + c with the two numbers given first. */
    public static StringBuilder start(String a, int x, int y, String b, String c) {
        return new StringBuilder(a).append(x).append(b).append(y).append(c);
    }

    public static void appendAndLog(StringBuilder sb, Object value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    /** Logs a + value. */
    public static void log(long value, String a, String tag) {
        Log.d(tag, a + value);
    }

    public static void logCount(StringBuilder sb, int count, String tag) {
        Log.d(tag, sb.append(count).toString());
    }

    public static void logWrapped(int value, String a, String b, String tag) {
        Log.d(tag, a + value + b);
    }

    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    public static FragmentTransaction newTransaction(FragmentManager manager, FragmentManager checked) {
        if (checked == null) throw new NullPointerException("fragmentManager");
        return manager.beginTransaction();
    }
}
