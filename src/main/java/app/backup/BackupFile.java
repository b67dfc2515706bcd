/*
 * Writes and reads the app's JSON backup. write takes IPTVPrefs for the session ids and settings,
 * collects the selected tables in GROUPS order through orderedTables, turns each cell into a JSON
 * value with readValue, and saves the whole document to a file named by the time under backupDir.
 * read loads the document from a content URI and checks its marker and version. It then restores,
 * inside one transaction, every GROUPS table present in the file through restoreTable and
 * putValue, applies the settings afterwards, and returns the saved session ids together with the
 * number of tables restored. GROUPS is shared by both directions: it fixes the table order and
 * limits which tables read accepts.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import androidx.leanback.app.BackupContents;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.albevo.wave_iptv.AppDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.common.RestoreResult;

/**
 * The backup file: one JSON document with a format marker, the session it was made in, the rows
 * of the selected tables (column name to value) and, when selected, the IPTVPrefs settings (each
 * value with its type). Restoring merges the rows by primary key (nothing is deleted, so the
 * imported channels of a playlist stay), profiles and playlists first.
 */
public final class BackupFile {
    /**
     * write stamps these two values, and read rejects a file whose format differs or whose version
     * is below 1.
     */
    public static final String FORMAT = "iptv_app_backup";
    public static final int VERSION = 1;

    /** Table groups, in restore order: the tables other rows refer to come first. */
    public static final String[][] GROUPS = {
            {"profiles", "users", "parental_codes"},
            {"playlists", "playlists", "playlist_sync_mapping"},
            {"favorites", "chaine_favorites", "movie_favorites", "serie_favorites"},
            {"history", "film_progress", "episode_progress", "watch_history"},
            {"groups", "group_visibility", "group_locks", "custom_group_entries"},
    };

    /** Settings that describe this device's session and imports, not the user's choices. */
    private static final Set<String> SESSION_KEYS = new LinkedHashSet<>(Arrays.asList("activeUserId", "activePlaylistId", "backup_last_at", "last_update_time"));

    private BackupFile() {
    }

    /** Every group, with the settings. */
    public static BackupContents defaultSelection() {
        // group[0] is the group key and the rest are its tables, so {"playlists", "playlists",
        // "playlist_sync_mapping"} maps "playlists" to {playlists, playlist_sync_mapping}.
        HashMap<String, Set<String>> groups = new HashMap<>();
        for (String[] group : GROUPS) {
            groups.put(group[0], new LinkedHashSet<>(Arrays.asList(group).subList(1, group.length)));
        }
        return new BackupContents(true, groups);
    }

    /** Tables of the selection in restore order. */
    private static List<String> orderedTables(BackupContents selection) {
        // The order comes from GROUPS and not from the selection's sets. A selection of
        // {"favorites": {serie_favorites}, "profiles": {users}} gives [users, serie_favorites];
        // names that are not in GROUPS are dropped.
        List<String> tables = new ArrayList<>();
        for (String[] group : GROUPS) {
            Set<String> chosen = selection.tableGroups.get(group[0]);
            if (chosen == null) continue;
            for (int i = 1; i < group.length; i++) {
                if (chosen.contains(group[i])) tables.add(group[i]);
            }
        }
        return tables;
    }

    /** Where backups go: the app's external files folder, else its internal one, under "backups". */
    public static File backupDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // folder is used then.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "backups");
        // If the external folder can't be created, the internal one is used instead.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(context.getFilesDir(), "backups");
            dir.mkdirs();
        }
        return dir;
    }

    /** Writes a backup of the selection and returns its file. */
    public static File write(Context context, BackupContents selection) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        root.put("created_at", System.currentTimeMillis());
        // -1 means that no user or playlist was active; read returns these values unchanged in
        // RestoreResult.
        root.put("user_id", prefs.getLong("activeUserId", -1L));
        root.put("playlist_id", prefs.getLong("activePlaylistId", -1L));
        JSONObject groups = new JSONObject();
        // This records the selection as given; read does not consult it and restores whichever
        // known tables the file holds.
        for (Map.Entry<String, Set<String>> group : selection.tableGroups.entrySet()) {
            groups.put(group.getKey(), new JSONArray(group.getValue()));
        }
        root.put("groups", groups);
        SupportSQLiteDatabase db = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase();
        JSONObject tables = new JSONObject();
        for (String table : orderedTables(selection)) {
            JSONArray rows = new JSONArray();
            // The table name comes from GROUPS, never from outside.
            try (Cursor cursor = db.query("SELECT * FROM `" + table + "`")) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    // Each row is stored by column name, so read can match columns even after a
                    // table's layout has changed.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getColumnName(i), readValue(cursor, i));
                    }
                    rows.put(row);
                }
            }
            tables.put(table, rows);
        }
        root.put("tables", tables);
        if (selection.includeSettings) {
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // Session keys are left out, so a restore never changes the active user, the
                // active playlist or the timestamps.
                if (SESSION_KEYS.contains(entry.getKey()) || entry.getValue() == null) continue;
                Object value = entry.getValue();
                JSONObject typed = new JSONObject();
                // The type comes from the value's class, for example Boolean gives "boolean",
                // Integer "integer", Float "float" and String "string". restoreSettings switches
                // on these same words.
                typed.put("type", value instanceof Set ? "set" : value.getClass().getSimpleName().toLowerCase(Locale.ROOT));
                typed.put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value);
                settings.put(entry.getKey(), typed);
            }
            root.put("settings", settings);
        }
        // The name has a resolution of one second.
        String name = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".json";
        File file = new File(backupDir(context), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole document is built in memory and written as UTF-8 in one write.
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static Object readValue(Cursor cursor, int i) throws Exception {
        // A NULL cell becomes JSONObject.NULL so that its key stays in the row. A blob is wrapped
        // as {"base64": ...} so that putValue can tell it apart from a text value.
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                return new JSONObject().put("base64", Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
            default:
                return cursor.getString(i);
        }
    }

    /**
     * Restores a backup; throws when the file can't be read or is not a backup of this app (the
     * callers show their failure message then).
     */
    public static RestoreResult read(Context context, Uri uri) throws Exception {
        if (uri == null) throw new IOException("No backup file");
        JSONObject root;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            root = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
        // optString gives "" and optInt gives 0 when a field is missing, so a JSON file that lacks
        // these fields is rejected.
        if (!FORMAT.equals(root.optString("format")) || root.optInt("version", 0) < 1) {
            throw new IllegalArgumentException("Not a backup file");
        }
        // Without "tables" the database is not touched and the table count stays 0.
        JSONObject tables = root.optJSONObject("tables");
        int tableCount = 0;
        if (tables != null) {
            SupportSQLiteDatabase db = AppDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
            // If any table fails, no successful mark is set, so endTransaction rolls back every
            // table. The exception then skips the settings as well.
            db.beginTransaction();
            try {
                // defaultSelection is used so that every known table is tried in restore order;
                // tables in the file outside GROUPS are ignored.
                for (String table : orderedTables(defaultSelection())) {
                    JSONArray rows = tables.optJSONArray(table);
                    if (rows == null) continue;
                    restoreTable(db, table, rows);
                    // A table present in the file counts even when it has no rows.
                    tableCount++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        JSONObject settings = root.optJSONObject("settings");
        if (settings != null) restoreSettings(context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE), settings);
        // Missing ids come back as -1.
        return new RestoreResult(root.optLong("user_id", -1L), root.optLong("playlist_id", -1L), tableCount);
    }

    /** Updates each row by its primary key, or inserts it; only the table's own columns are used. */
    private static void restoreTable(SupportSQLiteDatabase db, String table, JSONArray rows) throws Exception {
        Set<String> columns = new LinkedHashSet<>();
        List<String> keys = new ArrayList<>();
        try (Cursor info = db.query("PRAGMA table_info(`" + table + "`)")) {
            int nameIndex = info.getColumnIndexOrThrow("name");
            int pkIndex = info.getColumnIndexOrThrow("pk");
            while (info.moveToNext()) {
                columns.add(info.getString(nameIndex));
                if (info.getInt(pkIndex) > 0) keys.add(info.getString(nameIndex));
            }
        }
        // A playlist's update date tells of imported content, which no backup holds: a restored playlist is imported again.
        columns.remove("lastUpdateDate");
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            ContentValues values = new ContentValues();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String column = it.next();
                // Columns the current table lacks are dropped, and so is lastUpdateDate.
                if (columns.contains(column)) putValue(values, column, row.get(column));
            }
            int updated = 0;
            // An update is tried only when every key column has a value. For a key of (a, b), a
            // row without b goes straight to insert.
            if (!keys.isEmpty() && keys.stream().allMatch(values::containsKey)) {
                StringBuilder where = new StringBuilder();
                Object[] args = new Object[keys.size()];
                for (int k = 0; k < keys.size(); k++) {
                    if (k > 0) where.append(" AND ");
                    where.append('`').append(keys.get(k)).append("` = ?");
                    // The arguments follow the key order used for the placeholders.
                    args[k] = values.get(keys.get(k));
                }
                // With CONFLICT_IGNORE, an update that breaks a constraint changes nothing and
                // returns 0, and an insert is tried next.
                updated = db.update(table, SQLiteDatabase.CONFLICT_IGNORE, values, where.toString(), args);
            }
            // An insert that conflicts is likewise ignored, so such a row is skipped without an
            // error.
            if (updated == 0) db.insert(table, SQLiteDatabase.CONFLICT_IGNORE, values);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            values.putNull(column);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof JSONObject) {
            // This undoes the blob wrapping done in readValue.
            values.put(column, Base64.decode(((JSONObject) value).getString("base64"), Base64.NO_WRAP));
        } else {
            values.put(column, value.toString());
        }
    }

    private static void restoreSettings(SharedPreferences prefs, JSONObject settings) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            // Session keys are skipped here too, even if a file holds them.
            if (SESSION_KEYS.contains(key)) continue;
            JSONObject typed = settings.getJSONObject(key);
            switch (typed.getString("type")) {
                case "boolean":
                    editor.putBoolean(key, typed.getBoolean("value"));
                    break;
                case "integer":
                    editor.putInt(key, typed.getInt("value"));
                    break;
                case "long":
                    editor.putLong(key, typed.getLong("value"));
                    break;
                case "float":
                    editor.putFloat(key, (float) typed.getDouble("value"));
                    break;
                case "set": {
                    JSONArray array = typed.getJSONArray("value");
                    Set<String> set = new LinkedHashSet<>();
                    for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                    editor.putStringSet(key, set);
                    break;
                }
                default:
                    // This covers "string" and any type name not listed above; getString turns the
                    // value into text.
                    editor.putString(key, typed.getString("value"));
                    break;
            }
        }
        // All settings are applied in one apply; keys the backup does not hold keep their current
        // values.
        editor.apply();
    }
}
