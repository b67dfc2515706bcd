package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.GroupVisibilityEntity;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Which groups a user shows (table group_visibility).
 */
@Dao
public interface GroupVisibilityDao {

    @Query("SELECT * FROM group_visibility WHERE userId = :userId")
    List<GroupVisibilityEntity> getVisibilityByUser(long userId);

    /** groupId to isVisible for every group the user has set. */
    default LinkedHashMap<Long, Boolean> getVisibilityMap(long userId) {
        LinkedHashMap<Long, Boolean> map = new LinkedHashMap<>();
        for (GroupVisibilityEntity entity : getVisibilityByUser(userId)) {
            map.put(entity.groupId, entity.isVisible);
        }
        return map;
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(GroupVisibilityEntity entity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<GroupVisibilityEntity> entities);

    /** null when the user never set this group. */
    @Query("SELECT isVisible FROM group_visibility WHERE userId = :userId AND groupId = :groupId LIMIT 1")
    Boolean isVisible(long userId, long groupId);
}
