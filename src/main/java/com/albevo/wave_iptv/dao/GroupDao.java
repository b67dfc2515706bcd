package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Groups of a playlist (table groups). Implemented by app.groups.dao.GroupDaoImpl, which
 * AppDatabase hands out.
 */
public interface GroupDao {

    GroupEntity findById(long id);

    GroupEntity findByCategory(long playlistId, String categoryId);

    GroupEntity findByOriginalName(long playlistId, String originalName);

    GroupEntity findByOriginalNameAndType(long playlistId, String originalName, String type);

    GroupEntity findByPlaylistAndName(long playlistId, String name);

    GroupEntity findByTypeAndName(long playlistId, String name, String type);

    GroupEntity findByPlaylistCategoryNameType(long playlistId, String categoryId, String originalName, String type);

    ArrayList<GroupEntity> listByPlaylist(long playlistId);

    ArrayList<GroupEntity> listByPlaylistType(long playlistId, String type);

    ArrayList<GroupEntity> listVisibleByPlaylist(long playlistId);

    ArrayList<GroupEntity> listCustomByUserAndType(long userId, String type);

    ArrayList<GroupEntity> listCustomByUserPlaylistType(long userId, long playlistId, String type);

    long insertGroup(GroupEntity entity);

    long insertGroupReturningId(GroupEntity entity);

    List<Long> insertGroups(ArrayList<GroupEntity> entities);

    void updateGroup(GroupEntity entity);

    void deleteGroup(GroupEntity entity);

    void deleteByType(long playlistId, String type);

    void setVisibleByPlaylist(long playlistId);

    void renameGroup(long id, String name);

    void updateDisplayOrder(int displayOrder, long id);

    int updateNameForPlaylist(long playlistId, String name);

    /**
     * Deletes the duplicate groups of a playlist that no channel or film of the user points at, and
     * returns how many went.
     */
    int countDuplicates(long userId, long playlistId);

    /**
     * Returns the playlist's group with this category, name and type, creating it when there is
     * none. The implementation runs it in one transaction.
     */
    default GroupEntity upsertGroup(long playlistId, String categoryId, String originalName, String type, Long userId) {
        GroupEntity group = categoryId != null
                ? findByPlaylistCategoryNameType(playlistId, categoryId, originalName, type)
                : null;
        if (group == null) {
            group = findByOriginalNameAndType(playlistId, originalName, type);
        }
        if (group != null) {
            return group;
        }
        group = new GroupEntity();
        group.playlistId = playlistId;
        group.categoryId = categoryId;
        group.originalName = originalName;
        group.type = type;
        group.userId = userId;
        group.addedOn = new Date();
        group.isVisible = true;
        group.id = insertGroup(group);
        return group;
    }
}
