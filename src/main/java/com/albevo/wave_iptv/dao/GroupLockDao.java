package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.GroupLockEntity;

import java.util.LinkedHashMap;

/**
 * Parental locks of groups (table group_locks). Implemented by app.ui.DataHolder (kind 12), which
 * AppDatabase hands out.
 */
public interface GroupLockDao {

    void upsert(GroupLockEntity entity);

    /** groupId to isLocked for every lock row of the user and playlist. */
    LinkedHashMap<Long, Boolean> getLockStates(long userId, long playlistId);

    void deleteLock(long userId, long playlistId, long groupId);

    /** null when the group has no lock row. */
    Boolean isLocked(long userId, long playlistId, long groupId);
}
