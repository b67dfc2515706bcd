/*
 * Room access to stored item hashes, keyed by content type, user and playlist. loadHashes turns
 * the rows of one type into a contentId-to-hash map for lookups. insertAll overwrites any row with
 * the same primary key. deleteObsoleteForType removes just the ids it is given.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.ContentHashEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Hashes of the imported items (table content_hashes), so an update only writes what changed.
 */
@Dao
public interface ContentHashDao {

    @Query("SELECT * FROM content_hashes WHERE user_id = :userId AND playlist_id = :playlistId AND content_type = :contentType")
    List<ContentHashEntity> getHashes(long userId, long playlistId, String contentType);

    /** contentId to hash for one content type. */
    default HashMap<Integer, String> loadHashes(long userId, long playlistId, String contentType) {
        // With no rows the method returns an empty map, never null.
        HashMap<Integer, String> map = new HashMap<>();
        for (ContentHashEntity entity : getHashes(userId, playlistId, contentType)) {
            // The map key is the long contentId cast to int, so it holds only while ids fit in an
            // int; a later row with the same key replaces the earlier one.
            map.put((int) entity.contentId, entity.hash);
        }
        return map;
    }

    default HashMap<Integer, String> getHashesById(long userId, long playlistId, String contentType) {
        return loadHashes(userId, playlistId, contentType);
    }

    @Query("SELECT hash FROM content_hashes WHERE content_type = :contentType AND user_id = :userId AND playlist_id = :playlistId AND content_id = :contentId")
    String getHash(String contentType, long userId, long playlistId, long contentId);

    @Query("SELECT COUNT(*) FROM content_hashes WHERE user_id = :userId AND playlist_id = :playlistId AND content_type = :contentType")
    int countHashes(long userId, long playlistId, String contentType);

    @Query("SELECT COUNT(*) FROM content_hashes WHERE user_id = :userId AND playlist_id = :playlistId AND content_type = :contentType")
    int countByType(long userId, long playlistId, String contentType);

    /**
     * REPLACE overwrites a row with the same type, id, user and playlist, so saving a changed item
     * updates its hash in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ContentHashEntity> hashes);

    /**
     * After this runs, loadHashes returns an empty map for that type.
     */
    @Query("DELETE FROM content_hashes WHERE user_id = :userId AND playlist_id = :playlistId AND content_type = :contentType")
    void deleteAllForType(long userId, long playlistId, String contentType);

    /**
     * This removes only the listed ids of one type; an empty list matches nothing.
     */
    @Query("DELETE FROM content_hashes WHERE content_type = :contentType AND user_id = :userId AND playlist_id = :playlistId AND content_id IN (:contentIds)")
    void deleteObsoleteForType(String contentType, long userId, long playlistId, List<Integer> contentIds);
}
