/*
 * Room access to the items placed in custom groups. An entry is addressed either by its own
 * generated id or by the group, content type, content id and playlist it points at. Order inside a
 * group is the position column, with addedAt breaking ties. maxPosition gives the last position,
 * so a new entry can go one past it.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;

import java.util.List;

/**
 * Items of the users' custom groups (table custom_group_entries).
 */
@Dao
public interface CustomGroupEntryDao {

    /**
     * Entries sharing a position, such as the default 0, fall back to the order they were added.
     */
    @Query("SELECT * FROM custom_group_entries WHERE groupId = :groupId ORDER BY position, addedAt")
    List<CustomGroupEntryEntity> getEntriesForGroup(long groupId);

    @Query("SELECT COUNT(*) FROM custom_group_entries WHERE groupId = :groupId AND userId = :userId AND playlistId = :playlistId AND contentType = :contentType")
    int countEntries(long groupId, long userId, long playlistId, String contentType);

    @Query("SELECT COUNT(*) FROM custom_group_entries WHERE groupId = :groupId")
    int countMembers(long groupId);

    @Query("SELECT COUNT(*) FROM custom_group_entries WHERE groupId = :groupId")
    int countByGroup(long groupId);

    @Query("UPDATE custom_group_entries SET position = :position WHERE id = :id")
    void updateSortOrder(int position, long id);

    /**
     * REPLACE only conflicts on the generated id, so an entry with id 0 adds a new row; the
     * returned value is its rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CustomGroupEntryEntity entry);

    @Query("DELETE FROM custom_group_entries WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM custom_group_entries WHERE groupId = :groupId")
    void deleteEntriesForGroup(long groupId);

    /**
     * The count is scoped to the playlist as well, so the same content id in another playlist is
     * counted separately.
     */
    @Query("SELECT COUNT(*) FROM custom_group_entries WHERE groupId = :groupId AND contentType = :contentType AND contentId = :contentId AND playlistId = :playlistId")
    int countEntry(long groupId, String contentType, long contentId, long playlistId);

    @Query("DELETE FROM custom_group_entries WHERE groupId = :groupId AND contentType = :contentType AND contentId = :contentId AND playlistId = :playlistId")
    int deleteEntry(long groupId, String contentType, long contentId, long playlistId);

    /**
     * This has no playlistId filter, so every entry of the group with that type and id moves; it
     * returns how many rows changed.
     */
    @Query("UPDATE custom_group_entries SET position = :position WHERE groupId = :groupId AND contentType = :contentType AND contentId = :contentId")
    int updatePosition(long groupId, String contentType, long contentId, int position);

    /**
     * COALESCE makes an empty group return -1, so adding one gives 0 for the first entry; with
     * positions 0, 1 and 4 it returns 4.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM custom_group_entries WHERE groupId = :groupId")
    int maxPosition(long groupId);
}
