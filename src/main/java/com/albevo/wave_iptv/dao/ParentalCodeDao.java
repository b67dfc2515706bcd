/*
 * Room access to a user's parental code row, looked up by userId. insert replaces a conflicting
 * row, and the failed-attempt counter is raised and cleared in SQL, so no read is needed first.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.ParentalCodeEntity;

/**
 * Parental PIN per user (table parental_codes).
 */
@Dao
public interface ParentalCodeDao {

    /**
     * Returns null when the user has no code row.
     */
    @Query("SELECT * FROM parental_codes WHERE userId = :userId")
    ParentalCodeEntity getByUserId(long userId);

    default ParentalCodeEntity findByUser(long userId) {
        return getByUserId(userId);
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ParentalCodeEntity entity);

    @Query("UPDATE parental_codes SET pinCode = :pinCode WHERE userId = :userId")
    void updatePinCode(long userId, String pinCode);

    /**
     * The counter is incremented in place; when the user has no row, nothing changes.
     */
    @Query("UPDATE parental_codes SET failedAttempts = failedAttempts + 1 WHERE userId = :userId")
    void incrementFailedAttempts(long userId);

    @Query("UPDATE parental_codes SET failedAttempts = 0 WHERE userId = :userId")
    void resetFailedAttempts(long userId);
}
