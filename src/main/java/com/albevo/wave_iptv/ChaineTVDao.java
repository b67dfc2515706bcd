/*
 * Room data-access interface for the chaines_tv channel table. It covers whole-row inserts and
 * updates, lookups by id, EPG id, group and name, counts, LIKE searches, and one-column updates
 * for custom order, custom name, visibility and favorite. Most list queries append ORDER, so rows
 * sort by group_order, then by the user's displayOrder when it is 0 or more and otherwise by
 * originalOrder, then by nom; searches sort by nom alone. Several methods bind a parameter to a
 * column of another name, such as playlistId to userId. Queries name columns, which ChaineTVEntity
 * maps to fields with different names.
 */
package com.albevo.wave_iptv;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ChaineTVDao {

    /** Display order of a channel: the user's order when set, else the playlist's. */
    String ORDER = " ORDER BY group_order, CASE WHEN displayOrder >= 0 THEN displayOrder ELSE originalOrder END, nom";

    /**
     * REPLACE deletes any row with the same id, userId and playlistId and inserts this one in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChaineTVEntity chaine);

    /**
     * Matches rows by that same composite key; an entity with no stored row changes nothing.
     */
    @Update
    void update(ChaineTVEntity chaine);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ChaineTVEntity> chaines);

    @Update
    void updateAll(List<ChaineTVEntity> chaines);

    /**
     * Hidden channels are included, for every user of the playlist.
     */
    @Query("SELECT * FROM chaines_tv WHERE playlistId = :playlistId" + ORDER)
    List<ChaineTVEntity> loadByPlaylist(long playlistId);

    @Query("SELECT * FROM chaines_tv" + ORDER)
    List<ChaineTVEntity> getAllChannels();

    /** The first channel with this EPG id, any playlist. */
    @Query("SELECT * FROM chaines_tv WHERE tvgId = :valeurTvg LIMIT 1")
    ChaineTVEntity findByTvgId(String valeurTvg);

    /** Up to limit channels of the playlist that share one EPG id (alternative streams). */
    @Query("SELECT * FROM chaines_tv WHERE tvgId = :valeurTvg AND playlistId = :playlistId" + ORDER + " LIMIT :limit")
    List<ChaineTVEntity> findByTvgId(int limit, String valeurTvg, long playlistId);

    /**
     * Filters on id alone, so when the id exists under several users or playlists, the query does
     * not fix which row comes back.
     */
    @Query("SELECT * FROM chaines_tv WHERE id = :id LIMIT 1")
    ChaineTVEntity findEntityById(int id);

    /** playlistId here is the user id and groupId the playlist id. */
    @Query("SELECT * FROM chaines_tv WHERE id = :id AND userId = :playlistId AND playlistId = :groupId")
    ChaineTVEntity findById(int id, long playlistId, long groupId);

    /**
     * streamId is compared with the id column.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND id = :streamId")
    ChaineTVEntity findChannelByStreamId(long userId, long playlistId, String streamId);

    /**
     * The first visible channel of the group in display order, or null when there is none.
     */
    @Query("SELECT * FROM chaines_tv WHERE groupId = :groupId AND playlistId = :playlistId AND userId = :userId AND isHidden = 0" + ORDER + " LIMIT 1")
    ChaineTVEntity findChaine(Integer groupId, long playlistId, long userId);

    /**
     * Matches the group name text, including hidden channels and every playlist.
     */
    @Query("SELECT * FROM chaines_tv WHERE groupe = :groupName" + ORDER)
    List<ChaineTVEntity> getChannelsByGroupName(String groupName);

    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND tvgId = :tvgId LIMIT 1")
    ChaineTVEntity getChannelByTvgId(long userId, long playlistId, String tvgId);

    /** The channel whose shown name or playlist name is name; playlistId here is the user id and groupId the playlist id. */
    @Query("SELECT * FROM chaines_tv WHERE userId = :playlistId AND playlistId = :groupId AND (customName = :name OR nom = :name) LIMIT 1")
    ChaineTVEntity findByNameInPlaylist(long playlistId, long groupId, String name);

    /**
     * Visible channels only.
     */
    @Query("SELECT * FROM chaines_tv WHERE playlistId = :playlistId AND groupId = :groupId AND isHidden = 0" + ORDER)
    List<ChaineTVEntity> findByGroup(long playlistId, long groupId);

    /**
     * Counts visible channels only; the overload below also filters by user.
     */
    @Query("SELECT COUNT(*) FROM chaines_tv WHERE playlistId = :playlistId AND groupId = :groupId AND isHidden = 0")
    int countByGroup(long playlistId, long groupId);

    @Query("SELECT COUNT(*) FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId AND isHidden = 0")
    int countByGroup(long userId, long playlistId, long groupId);

    /**
     * Hidden channels are included.
     */
    @Query("SELECT COUNT(*) FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId")
    int count(long userId, long playlistId);

    /** Every channel of the user's playlist, hidden ones included. */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId" + ORDER)
    List<ChaineTVEntity> findBetween(long userId, long playlistId);

    /**
     * One row per groupId with its visible channel count, read into GroupItemCount through the
     * column names groupId and count; a group with no visible channel gets no row.
     */
    @Query("SELECT groupId, COUNT(*) AS count FROM chaines_tv WHERE playlistId = :playlistId AND isHidden = 0 GROUP BY groupId")
    List<app.ui.GroupItemCount> getLiveGroupCountsForPlaylist(long playlistId);

    /**
     * Favorites in display order, at most limit of them.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND isFavorite = 1" + ORDER + " LIMIT :limit")
    List<ChaineTVEntity> getFavorites(int limit, long userId, long playlistId);

    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND isFavorite = 1" + ORDER)
    List<ChaineTVEntity> getFavoriteChannels(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND isFavorite = 1")
    int countFavorites(long userId, long playlistId);

    /**
     * Covers every user and playlist of the group; returns null when the group has no rows and -1
     * when no channel has a user order.
     */
    @Query("SELECT MAX(displayOrder) FROM chaines_tv WHERE groupId = :groupId")
    Integer getMaxDisplayOrder(long groupId);

    @Query("SELECT id FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId")
    List<Integer> getStreamIds(long userId, long playlistId);

    /**
     * Each distinct non-empty EPG id, once.
     */
    @Query("SELECT DISTINCT tvgId FROM chaines_tv WHERE playlistId = :playlistId AND tvgId IS NOT NULL AND tvgId != ''")
    List<String> getTvgIds(long playlistId);

    /**
     * Room expands streamIds into one bound placeholder per element.
     */
    @Query("DELETE FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND id IN (:streamIds)")
    void deleteByStreamIds(long userId, long playlistId, List<Integer> streamIds);

    @Query("SELECT COUNT(*) FROM chaines_tv")
    int getCount();

    /** Every channel of one group, hidden ones too, in the user's order (channel visibility screen). */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId" + ORDER)
    List<ChaineTVEntity> listGroupChannels(long userId, long playlistId, long groupId);

    /** Back to the provider's order for one group. */
    @Query("UPDATE chaines_tv SET displayOrder = -1 WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId")
    void resetOrder(long userId, long playlistId, long groupId);

    /** Back to the provider's names for one group. */
    @Query("UPDATE chaines_tv SET customName = '' WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId")
    void resetNames(long userId, long playlistId, long groupId);

    /** Clears one channel's custom name when it is still name. */
    @Query("UPDATE chaines_tv SET customName = '' WHERE customName = :name AND userId = :userId AND id = :channelId AND playlistId = :playlistId")
    void deleteMatching(String name, long userId, int channelId, long playlistId);

    /** The user's own order of one channel; playlistId here is the user id and groupId the playlist id. */
    @Query("UPDATE chaines_tv SET displayOrder = :sort_order WHERE id = :idd AND userId = :playlistId AND playlistId = :groupId")
    void updateOrder(int idd,int sort_order,long playlistId,long groupId );

    /** Sets the shown name of one channel (null clears it); playlistId here is the user id, value the channel id and groupId the playlist id. */
    @Query("UPDATE chaines_tv SET customName = COALESCE(:name, '') WHERE userId = :playlistId AND playlistId = :groupId AND id = :value")
    void updateByName(String name, long playlistId, int value, long groupId);

    /**
     * Stores the inverse, so isVisible true writes isHidden = 0; playlistId binds the user id and
     * groupId the playlist id.
     */
    @Query("UPDATE chaines_tv SET isHidden = NOT :isVisible WHERE userId = :playlistId AND playlistId = :groupId AND id = :id")
    void setVisible(long playlistId, long groupId, long id, boolean isVisible);

    /**
     * playlistId binds the user id and groupId the playlist id.
     */
    @Query("UPDATE chaines_tv SET isFavorite = :isFav WHERE userId = :playlistId AND id = :id AND playlistId = :groupId")
    void setFavorite(long playlistId,int id,long groupId, boolean isFav);

    /** groupId here is the user id. */
    @Query("SELECT * FROM chaines_tv WHERE userId = :groupId AND playlistId = :playlistId AND (customName LIKE :query OR nom LIKE :query OR groupe LIKE :query) ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchAll(String query, long groupId, int limit,long playlistId);

    /**
     * Matches the custom name or the playlist name. The pattern goes to SQLite LIKE as given, so
     * the caller supplies % wildcards, and ASCII letters match in either case.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND (customName LIKE :pattern OR nom LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchTitle(String pattern, long userId, int limit, long playlistId);

    /**
     * Matches only the group name column.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupe LIKE :pattern ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchDescription(String pattern, long userId, int limit, long playlistId);

    /**
     * Restricts the title search to the listed group ids.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND (customName LIKE :pattern OR nom LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchTitleInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND groupe LIKE :pattern ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchDescriptionInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    /**
     * Matches any of custom name, playlist name or group name within the listed groups.
     */
    @Query("SELECT * FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND (customName LIKE :pattern OR nom LIKE :pattern OR groupe LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<ChaineTVEntity> searchAllInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);
}
