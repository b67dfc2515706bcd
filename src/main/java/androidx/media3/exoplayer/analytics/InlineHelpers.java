package androidx.media3.exoplayer.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import java.util.Iterator;

/**
 * The app's small helpers that the minifier moved here out of their callers: toasts, one-line
 * preference writes, log lines and string building.
 */
public final class InlineHelpers {
    private InlineHelpers() {
    }

    /** Shows the text of res, read through textContext, as a toast of the given length. */
    public static void toast(Context context, int res, Context textContext, int length) {
        Toast.makeText(context, textContext.getString(res), length).show();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Logs prefix + value + suffix as a warning. */
    public static void logWarning(int value, String prefix, String suffix, String tag) {
        Log.w(tag, prefix + value + suffix);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder concat(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static void append(StringBuilder sb, String a, long value, String b) {
        sb.append(a).append(value).append(b);
    }

    public static void append(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    public static void logAppended(StringBuilder sb, long value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    public static void logAppended(StringBuilder sb, boolean value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    /** The coroutine scope of the fragment's view; message names the value when it is missing. */
    public static LifecycleCoroutineScopeImpl viewLifecycleScope(Fragment fragment, String message) {
        LifecycleOwner owner = fragment.getViewLifecycleOwner();
        if (owner == null) throw new NullPointerException(message);
        return (LifecycleCoroutineScopeImpl) LifecycleOwnerKt.getLifecycleScope(owner);
    }

    /** The error for a collection that was expected to be empty. */
    public static IllegalArgumentException unexpectedElement(Iterator<?> iterator) {
        return new IllegalArgumentException("Unexpected element: " + iterator.next());
    }
}
