/*
 * Room access to user profiles: lookup by id, the full list in id order, a count, and create,
 * update and delete.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.UserEntity;

import java.util.List;

/**
 * Profiles (table users).
 */
@Dao
public interface UserDao {

    @Query("SELECT * FROM users WHERE userId = :userId")
    UserEntity findById(long userId);

    @Query("SELECT * FROM users ORDER BY userId")
    List<UserEntity> getAll();

    /**
     * ABORT makes an insert on an existing key fail instead of overwriting; on success it returns
     * the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(UserEntity user);

    @Update
    void update(UserEntity user);

    /**
     * Rows in tables whose foreign keys cascade on userId, such as favourite channels and the
     * progress tables, go with the user.
     */
    @Query("DELETE FROM users WHERE userId = :userId")
    void deleteById(long userId);

    @Query("SELECT COUNT(*) FROM users")
    int countUsers();

    /** Marks the user as the one last active, now (milliseconds, as last_active_at stores). */
    @Query("UPDATE users SET last_active_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE userId = :userId")
    void setActiveUser(long userId);
}
