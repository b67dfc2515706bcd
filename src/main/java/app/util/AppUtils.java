/*
 * A static helper class that holds process-wide mutable state: the device flags set by
 * detectTvDevice and a weak reference to the one premium overlay on screen. Settings helpers read
 * "IPTVPrefs" on every call, so changes take effect without a restart. The EPG helpers run raw SQL
 * on Room's writable handle. A staged rebuild calls beginEpgRebuild, then importEpgEntries with
 * staged true, then finishEpgRebuild or its async wrappers, or cancelEpgRebuild to drop the staged
 * rows. The premium gate either runs the listener's action at once or shows an overlay whose
 * buttons report onPremiumDenied.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;
import com.oscar.flix.R;

import app.billing.BillingManager;
import app.customgroups.ButtonKeyListener;
import update.UpdateServiceLogic;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers shared by the screens and the update engine: device kind, time display
 * settings, content hashes, the EPG staging table and the premium gates.
 */
public final class AppUtils {
    /**
     * Percent choices for when a film counts as watched; the stored default of 95 is one of them.
     */
    public static final int[] WATCHED_THRESHOLDS = {90, 95, 98, 100};
    private static final String PREFS = "IPTVPrefs";
    /**
     * The SQL strings below spell "epg_staging" out literally too, so a rename must change both.
     */
    private static final String EPG_STAGING = "epg_staging";

    /**
     * These flags stay false until detectTvDevice runs.
     */
    public static boolean isTvDevice;
    public static boolean isTvMode;
    public static boolean isFireTv;

    /**
     * Held weakly, so a remembered overlay does not keep its window's views alive; only one
     * overlay is tracked at a time.
     */
    private static WeakReference<View> premiumOverlay;

    private AppUtils() {
    }

    // ───────────── Device ─────────────

    public static void detectTvDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A null UiModeManager counts as not television.
        boolean television = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // && binds tighter than ||, so the Fire TV feature alone is enough. Otherwise both the
        // maker "Amazon" and a model starting "AFT" are required.
        isFireTv = pm.hasSystemFeature("amazon.hardware.fire_tv")
                || "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("AFT");
        // Any one of television mode, Fire TV or the leanback feature marks a TV device.
        isTvDevice = television || isFireTv || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        isTvMode = isTvDevice;
    }

    // ───────────── Room converters ─────────────

    @androidx.room.TypeConverter
    public static Date toDate(Long millis) {
        // The Room converter pair maps epoch milliseconds to Date and back, keeping null as null
        // in both directions.
        return millis == null ? null : new Date(millis);
    }

    @androidx.room.TypeConverter
    public static Long toEpochMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    // ───────────── Settings ─────────────

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "24h" and "12h" force a clock; anything else ("system") follows the device setting. */
    public static boolean use24HourFormat(Context context) {
        // An unset key reads as "system", so the device's own 12/24-hour setting applies.
        String choice = prefs(context).getString("time_format_preference", "system");
        if ("24h".equals(choice)) return true;
        if ("12h".equals(choice)) return false;
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public static String getTimeFormatPattern(Context context) {
        // For example, 14:05 shows as "14:05" in 24-hour mode and as "2:05 PM" otherwise in an
        // English locale.
        return use24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    public static String getTimeFormatLabel(Context context) {
        // Reads the same stored choice as use24HourFormat, so the label always matches the format
        // applied.
        String choice = prefs(context).getString("time_format_preference", "system");
        if ("24h".equals(choice)) return context.getString(R.string.prefs_time_format_24h);
        if ("12h".equals(choice)) return context.getString(R.string.prefs_time_format_12h);
        return context.getString(R.string.prefs_time_format_system);
    }

    public static boolean isFollowEpgTimezone(Context context) {
        // Following the EPG timezone is on by default.
        return prefs(context).getBoolean("catchup_follow_epg_timezone", true);
    }

    public static int getManualTimezoneOffset(Context context) {
        return prefs(context).getInt("catchup_offset_minutes", 0);
    }

    /** The shift applied to programme times: the EPG timezone's, or the manual catch-up offset. */
    public static int getCatchupOffsetMinutes(Context context) {
        // With follow off and a stored offset of 60, the shift is 60 minutes. With follow on, the
        // stored manual offset is ignored.
        return isFollowEpgTimezone(context) ? TimeZoneSettings.INSTANCE.offsetDeltaMinutes(context) : getManualTimezoneOffset(context);
    }

    public static long applyCatchupOffset(Context context, long timeMillis) {
        // The long factor keeps the product in long arithmetic; an offset of -90 moves a time back
        // 5,400,000 ms.
        return timeMillis + getCatchupOffsetMinutes(context) * 60_000L;
    }

    public static String formatTimeWithOffset(Context context, long timeMillis, DateFormat format) {
        // Only the instant is shifted; the DateFormat's own timezone still applies when the
        // shifted time is formatted.
        return format.format(new Date(applyCatchupOffset(context, timeMillis)));
    }

    public static int getWatchedMoviesThreshold(Context context) {
        return prefs(context).getInt("watched_movies_threshold_percent", 95);
    }

    /** "hls" or "ts" (the default). */
    public static String getStreamDeliveryFormat(Context context) {
        return prefs(context).getString("stream_delivery_format", "ts");
    }

    public static void setAutoWorkerActive(Context context, boolean active) {
        // Written to its own "AutoUpdateCoordinator" file, not to IPTVPrefs.
        context.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_worker_active", active).apply();
    }

    /** EPG rows per insert batch, by the memory the system grants the app. */
    public static int getEpgBatchSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, a 128 MB class is assumed, which gives the smallest batch.
        int memoryClass = am != null ? am.getMemoryClass() : 128;
        // For example, a memory class of 192 gives 6000 rows and anything above 256 gives 12000.
        if (memoryClass <= 128) return 3000;
        if (memoryClass <= 256) return 6000;
        return 12000;
    }

    public static int getCacheSizeForMemory(Context context) {
        // The cache size follows the same memory tiers as the EPG batch size.
        return getEpgBatchSize(context);
    }

    /**
     * Shows the offset picker: the "follow" row (followLabel, followOffset) first, then every
     * offset from UTC−12:00 to UTC+12:00 in 30-minute steps. onSelected gets (offset, follow).
     */
    public static void showTimezonePicker(Context context, int selectedOffset, boolean follow, int followOffset,
                                          String followLabel, kotlin.jvm.functions.Function2<Integer, Boolean, kotlin.Unit> onSelected) {
        java.util.ArrayList<TimezoneRow> rows = new java.util.ArrayList<>();
        // The fourth argument is the checked state, so the follow row is checked exactly when
        // follow is on.
        rows.add(new Option(followOffset, followLabel, null, follow, true));
        rows.add(new Header(context.getString(R.string.prefs_timezone)));
        // Offsets are in minutes, one row for each 30-minute step between the two bounds, both
        // ends included.
        for (int offset = TimeZoneSettings.MIN_OFFSET_MINUTES; offset <= TimeZoneSettings.MAX_OFFSET_MINUTES; offset += 30) {
            // Only the offset equal to selectedOffset is checked, and no offset row is checked
            // while follow is on.
            rows.add(new Option(offset, TimeZoneSettings.INSTANCE.formatOffsetLabel(offset, context), null,
                    !follow && offset == selectedOffset, false));
        }
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(context);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        // The dialog is created before the adapter so the selection handler can be given a
        // reference to it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.prefs_timezone)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        app.ui.adapter.MixedItemAdapter adapter = new app.ui.adapter.MixedItemAdapter(new SelectionHandler(followOffset, onSelected, dialog));
        adapter.setTimezoneClassicItems(rows);
        list.setAdapter(adapter);
        // The dialog has only a cancel button; a choice reaches the caller through the handler's
        // onSelected.
        dialog.show();
    }

    // ───────────── Content hashes ─────────────

    public static String computeHash(Object content) {
        try {
            // MD5 serves as a change fingerprint; its 16 bytes become 32 lowercase hex characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // String.valueOf turns null content into the text "null" before hashing.
            byte[] digest = md5.digest(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, for example -1 as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If the digest cannot be made, this falls back to the decimal String hashCode, a
            // different format from the hex digest.
            return String.valueOf(String.valueOf(content).hashCode());
        }
    }

    public static String buildMovieHash(String tmdbId, JSONObject json) {
        // The id and the JSON's full text are joined by "|", so any field change in the JSON gives
        // a new hash.
        return computeHash(tmdbId + "|" + json);
    }

    public static String buildSerieHash(String tmdbId, JSONObject json) {
        // This uses the same recipe as films, so equal id and JSON give equal hashes for both
        // kinds.
        return computeHash(tmdbId + "|" + json);
    }

    /** A missing stored hash counts as a change. */
    public static boolean hasChanged(String storedHash, String newHash) {
        // A null stored hash is always a change; otherwise Objects.equals also treats a null new
        // hash against a stored one as a change.
        return storedHash == null || !Objects.equals(storedHash, newHash);
    }

    public static boolean hasHashChanged(String storedHash, String newHash) {
        // Alias of hasChanged with identical rules.
        return hasChanged(storedHash, newHash);
    }

    public static boolean hasContentChanged(String storedHash, String newHash) {
        return hasChanged(storedHash, newHash);
    }

    /** The "tmdb" (or "tmdb_id") value of an Xtream item, trimmed; "" when absent. */
    public static String extractTmdbId(JSONObject json) {
        // optString returns the text "null" for a JSON null, so that is treated as missing and
        // "tmdb_id" is tried.
        String id = json.optString("tmdb", "");
        if (id.isEmpty() || "null".equals(id)) id = json.optString("tmdb_id", "");
        // A "null" from the second key also becomes "", so a pair of "null" values gives "".
        if ("null".equals(id)) id = "";
        return id.trim();
    }

    /** Channels without a name, or whose name marks a dummy entry, are not imported. */
    public static boolean isValidChannel(ChaineTVEntity chaine) {
        // Whitespace-only names count as empty and are rejected before the dummy-name check.
        return chaine != null && chaine.name != null && !chaine.name.trim().isEmpty()
                && !UpdateServiceLogic.isDummyName(chaine.name);
    }

    // ───────────── EPG import and staging ─────────────
    // While a playlist already shows a guide, new programmes go to epg_staging and replace the
    // playlist's rows in one transaction at the end, so the guide is never empty meanwhile.

    private static SupportSQLiteDatabase sql(AppDatabase database) {
        // The writable SQLite handle under Room; every EPG helper here runs raw SQL on it.
        return database.getOpenHelper().getWritableDatabase();
    }

    public static boolean hasLiveEpgRows(AppDatabase database, long playlistId) {
        // EXISTS yields 1 or 0. try-with-resources closes the cursor even when the read throws.
        try (Cursor cursor = sql(database).query("SELECT EXISTS(SELECT 1 FROM epg WHERE playlistId = ?)", new Object[]{playlistId})) {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    public static void resetEpgStagingTable(AppDatabase database) {
        SupportSQLiteDatabase db = sql(database);
        // WHERE 0 copies epg's columns without any rows. IF NOT EXISTS creates the table once, and
        // later calls only empty it.
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_staging AS SELECT * FROM epg WHERE 0");
        db.execSQL("DELETE FROM epg_staging");
    }

    public static void beginEpgRebuild(AppDatabase database) {
        // Starting a rebuild first clears any rows left staged from an earlier run.
        resetEpgStagingTable(database);
    }

    /**
     * Inserts the programmes into epg_staging when staged, else straight into epg; duplicates of
     * (playlist, channel, start, stop) are ignored. A yielding import commits every 500 rows so
     * that readers get in between.
     */
    public static void importEpgEntries(AppDatabase database, List<EPGEntity> entries, boolean staged, boolean yielding) {
        String table = staged ? EPG_STAGING : "epg";
        SupportSQLiteDatabase db = sql(database);
        // A non-yielding import uses one chunk as large as the whole list. max(1, …) keeps the
        // step positive for an empty list, where the loop then does not run. For example, 1200
        // entries with yielding on give chunks of 500, 500 and 200 in three transactions.
        int chunk = yielding ? 500 : Math.max(1, entries.size());
        for (int from = 0; from < entries.size(); from += chunk) {
            // subList is a view over entries, so the list must not change during the import.
            List<EPGEntity> part = entries.subList(from, Math.min(entries.size(), from + chunk));
            db.beginTransaction();
            try {
                for (EPGEntity e : part) {
                    ContentValues values = new ContentValues();
                    // Entity fields map to columns in these pairs; for example channelId is stored
                    // as playlistId. finishEpgRebuild copies the same nine columns.
                    values.put("playlistId", e.channelId);
                    values.put("channel", e.channelKey);
                    values.put("title", e.title);
                    values.put("desc", e.description);
                    values.put("start", e.startTime);
                    values.put("stop", e.stopTime);
                    values.put("isEmpty", e.hasArchive);
                    values.put("startPosition", e.progressPercent);
                    values.put("durationMinutes", e.durationMinutes);
                    // CONFLICT_IGNORE skips a row that breaks a table constraint instead of
                    // aborting the chunk.
                    db.insert(table, SQLiteDatabase.CONFLICT_IGNORE, values);
                }
                // This is reached only if no insert throws. Otherwise endTransaction rolls back
                // just this chunk, and earlier chunks stay committed.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** Replaces the playlist's programmes with the staged ones, in one transaction. */
    public static void finishEpgRebuild(AppDatabase database, long playlistId) {
        SupportSQLiteDatabase db = sql(database);
        db.beginTransaction();
        try {
            // The delete and the copy share one transaction, so readers see either the old
            // programmes or the new ones, never an empty guide.
            db.execSQL("DELETE FROM epg WHERE playlistId = ?", new Object[]{playlistId});
            db.execSQL("INSERT OR IGNORE INTO epg (playlistId, channel, title, desc, start, stop, isEmpty, startPosition, durationMinutes) "
                    + "SELECT playlistId, channel, title, desc, start, stop, isEmpty, startPosition, durationMinutes FROM epg_staging WHERE playlistId = ?",
                    new Object[]{playlistId});
            // All staged rows are cleared here, not only those of this playlist.
            db.execSQL("DELETE FROM epg_staging");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** finishEpgRebuild on a background thread; onDone runs afterwards, on that thread. */
    public static void finishEpgRebuildAsync(AppDatabase database, long playlistId, Runnable onDone) {
        // Each call starts its own unpooled thread named "epg-commit".
        new Thread(() -> {
            try {
                finishEpgRebuild(database, playlistId);
            } catch (Exception e) {
                // A failed commit has already been rolled back by the transaction; it is only
                // logged, and onDone still runs.
                Log.e("AppUtils", "EPG commit failed for playlist " + playlistId, e);
            }
            // onDone runs on the worker thread, so any UI work inside it must be posted to the
            // main thread.
            onDone.run();
        }, "epg-commit").start();
    }

    public static void commitStagedEpg(AppDatabase database, long playlistId, Runnable onDone) {
        finishEpgRebuildAsync(database, playlistId, onDone);
    }

    public static void discardEpgStaging(AppDatabase database) {
        // The live epg table is untouched; staged rows of every playlist are removed.
        sql(database).execSQL("DELETE FROM epg_staging");
    }

    public static void cancelEpgRebuild(AppDatabase database) {
        discardEpgStaging(database);
    }

    // ───────────── Premium gates ─────────────
    // The billing side alone decides: a free user gets the premium overlay instead of the action.

    private static boolean isPremium(Context context) {
        return BillingManager.getInstance(context).isPremium();
    }

    public static void requirePremium(Activity activity, String feature, PremiumActionListener listener) {
        // The feature name fills the placeholder of the premium_feature_required string.
        gate(activity, activity.getString(R.string.premium_feature_required, feature), listener);
    }

    public static void runGuarded(Activity activity, String feature, PremiumActionListener listener) {
        requirePremium(activity, feature, listener);
    }

    public static void showPremiumSectionDialog(Activity activity, String section, PremiumActionListener listener) {
        requirePremium(activity, section, listener);
    }

    public static void showPremiumGate(Activity activity, String message, PremiumActionListener listener) {
        gate(activity, message, listener);
    }

    private static void gate(Activity activity, String message, PremiumActionListener listener) {
        // Premium users get the action at once and never see the overlay.
        if (isPremium(activity)) {
            listener.onActionClick();
            return;
        }
        showPremiumOverlay(activity, message, listener);
    }

    /** The overlay over the whole window: the message, "see Premium" and "close". */
    private static void showPremiumOverlay(Activity activity, String message, PremiumActionListener listener) {
        // Any earlier overlay is removed first, so at most one is on screen.
        removePremiumOverlay();
        // Added to the decor view, so it covers the whole window including any action bar.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Inflated against root only for its layout params; addView below attaches it.
        View overlay = LayoutInflater.from(activity).inflate(R.layout.premium_overlay, root, false);
        ((TextView) overlay.findViewById(R.id.premiumOverlayMessage)).setText(message);
        Button offers = overlay.findViewById(R.id.premiumOverlayOffers);
        Button close = overlay.findViewById(R.id.premiumOverlayClose);
        // One key listener is shared by both buttons.
        ButtonKeyListener keys = new ButtonKeyListener(listener, offers, close, 1);
        offers.setOnKeyListener(keys);
        close.setOnKeyListener(keys);
        // The overlay is removed before onPremiumDenied and the navigation, so the listener runs
        // with it already gone.
        offers.setOnClickListener(v -> {
            removePremiumOverlay();
            listener.onPremiumDenied();
            // The one-time trial is offered first while it is still available.
            boolean trial = BillingManager.getInstance(activity).isTrialAvailable();
            // Opens the trial screen while a trial is available, otherwise the subscription
            // screen.
            activity.startActivity(new Intent(activity, trial ? PremiumTrialPresentationActivity.class : SubscriptionActivity.class));
        });
        close.setOnClickListener(v -> {
            removePremiumOverlay();
            listener.onPremiumDenied();
        });
        root.addView(overlay);
        // Stored after attaching, so removePremiumOverlay can find and detach it later.
        premiumOverlay = new WeakReference<>(overlay);
        // Focus starts on the offers button, so a remote's centre key opens the offers.
        offers.requestFocus();
    }

    public static void removePremiumOverlay() {
        View overlay = premiumOverlay != null ? premiumOverlay.get() : null;
        // The reference is cleared first, so a second call does nothing.
        premiumOverlay = null;
        // A view that is already detached is simply forgotten.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /** A plain message; the listener's action runs once the dialog is closed. */
    public static void showMessage(Activity activity, String message, PremiumActionListener listener) {
        // Any dismissal, whether by OK, back or a touch outside, runs onActionClick.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> listener.onActionClick())
                .show();
    }

    /** What a backup saves: every table group (app.backup.BackupFile.GROUPS) and the settings. */
    public static androidx.leanback.app.BackupContents loadBackupSelection(Context context) {
        return app.backup.BackupFile.defaultSelection();
    }

    /** Restores the backup file at uri; throws when it is unreadable or not a backup. */
    public static app.common.RestoreResult restoreBackup(Context context, android.net.Uri uri) throws Exception {
        // Any read or format error propagates to the caller as an exception.
        return app.backup.BackupFile.read(context, uri);
    }
}
