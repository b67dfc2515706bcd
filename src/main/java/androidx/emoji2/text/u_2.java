package androidx.emoji2.text;

import android.content.Context;

import androidx.leanback.widget.k2;

import com.albevo.wave_iptv.AppDatabase;
import com.google.crypto.tink.internal.s_2;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.concurrent.ExecutorService;

import app.ui.ImageCacheLoader;
import app.ui.MultiDispatcher;

/**
 * App class the minifier put in this package: the cloud side of playlist sync
 * ("PlaylistSyncRemoteRepo"): b the Cloud Functions client (pushPlaylists, pullPlaylists), c the
 * sync service (snapshot reader and merger), d the sync mapping DAO, e the executor that builds and
 * applies payloads. The static helpers read the loosely typed values of a function's answer.
 */
public final class u_2 {
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public u_2(Context context, ExecutorService executor) {
        AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
        b = FirebaseFunctions.getInstance();
        c = new ImageCacheLoader(new k2(db, 1), new MultiDispatcher(new s_2(db), 0));
        d = db.playlistSyncMappingDao();
        e = executor;
    }

    /** A boolean value; anything else is false. */
    public static boolean u0(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    /** A number (or a numeric string) as a long; anything else is 0. */
    public static long v0(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    /** A value as text; null stays null. */
    public static String w0(Object value) {
        return value != null ? value.toString() : null;
    }
}
