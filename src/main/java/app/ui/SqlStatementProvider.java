/*
 * Supplies the SQL text for Room's SharedSQLiteStatement, which compiles the text once and reuses
 * that statement each time this instance runs. Kind picks one update or delete on the channels,
 * EPG, episodes, films or series tables. Callers bind values to the ? placeholders by position,
 * starting at 1, in the order they appear in the chosen text.
 */
package app.ui;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Requêtes SQL préparées, choisies par 'kind'.
 */
public final class SqlStatementProvider extends SharedSQLiteStatement {

    /**
     * Values above 27 all return the series delete.
     */
    public final int kind;

    public SqlStatementProvider(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        switch (kind) {

            case 0:
                // Scoped to one user, playlist and group, so only that group's custom names are
                // cleared.
                return "UPDATE chaines_tv SET customName = NULL WHERE userId = ? AND playlistId = ? AND groupId = ?";

            case 1:
                // Copies originalOrder back into displayOrder, undoing manual reordering for one
                // group.
                return "UPDATE chaines_tv SET displayOrder = originalOrder WHERE userId = ? AND playlistId = ? AND groupId = ?";

            case 2:
                return "DELETE FROM chaines_tv WHERE userId = ? AND playlistId = ?";

            case 3:
                // Matches on the group name alone, with no user or playlist filter, so every row
                // with that group name is changed; the same holds for the other group-name
                // updates.
                return "UPDATE chaines_tv SET group_order = ? WHERE groupe = ?";

            case 4:
                return "UPDATE chaines_tv SET groupe = ? WHERE groupe = ?";

            case 5:
                return "UPDATE chaines_tv SET customName = ? WHERE userId = ? AND playlistId = ? AND id = ?";

            case 6:
                return "UPDATE chaines_tv SET isHidden = ? WHERE userId = ? AND playlistId = ? AND id = ?";

            case 7:
                return "UPDATE chaines_tv SET isHidden = ? WHERE userId = ? AND playlistId = ? AND groupId = ?";

            case 8:
                return "UPDATE chaines_tv SET displayOrder = ? WHERE userId = ? AND playlistId = ? AND id = ?";

            case 9:
                // The cutoff is bound by the caller, whereas the next statement computes it in
                // SQL.
                return "DELETE FROM epg WHERE playlistId = ? AND start < ?";

            case 10:
                // Binding 7 gives datetime('now', '-7 days'), a text value in SQLite's YYYY-MM-DD
                // HH:MM:SS form that start is compared against.
                return "DELETE FROM epg WHERE playlistId = ? AND start < datetime('now', '-' || ? || ' days')";

            case 11:
                return "DELETE FROM epg WHERE playlistId = ?";

            case 12:
                // Deletes a series' episodes for every user and playlist; kind 16 limits the same
                // delete to one user and playlist.
                return "DELETE FROM episodes WHERE serie_id = ?";

            case 13:
                return "UPDATE episodes SET episodeProgress = ? WHERE id = ?";

            case 14:
                return "UPDATE episodes SET episodeDuration = ? WHERE id = ?";

            case 15:
                return "UPDATE episodes SET isWatched = ? WHERE id = ?";

            case 16:
                return "DELETE FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ?";

            case 17:
                return "DELETE FROM episodes WHERE userId = ? AND playlistId = ?";

            case 18:
                return "UPDATE films SET groupe = ? WHERE groupe = ?";

            case 19:
                return "DELETE FROM films WHERE userId = ? AND playlistId = ?";

            case 20:
                return "UPDATE films SET film_progress = ? WHERE id = ?";

            case 21:
                return "UPDATE films SET film_duration = ? WHERE id = ?";

            case 22:
                return "UPDATE films SET is_watched = ? WHERE id = ?";

            case 23:
                return "UPDATE films SET group_order = ? WHERE groupe = ?";

            case 24:
                // Resets the watched flag on every film row; kind 25 limits the reset to one user
                // and playlist.
                return "UPDATE films SET is_watched = 0";

            case 25:
                return "UPDATE films SET is_watched = 0 WHERE userId = ? AND playlistId = ?";

            case 26:
                // Placeholders bind in order: watched value, series id, user id, playlist id.
                return "UPDATE series SET isWatched = ? WHERE id = ? AND userId = ? AND playlistId = ?";

            case 27:
                return "UPDATE series SET groupe = ? WHERE groupe = ?";

            default:
                return "DELETE FROM series WHERE userId = ? AND playlistId = ?";
        }
    }
}
