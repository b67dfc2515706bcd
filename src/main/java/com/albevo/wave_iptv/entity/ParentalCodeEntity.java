package com.albevo.wave_iptv.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The hashed parental PIN of one user (table parental_codes).
 */
@Entity(tableName = "parental_codes")
public class ParentalCodeEntity {
    @PrimaryKey
    public long userId;
    public String pinCode;
    public boolean isActive;
    public int failedAttempts;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getPinCode() { return pinCode; }
    public void setPinCode(String pinCode) { this.pinCode = pinCode; }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { this.isActive = active; }
    public int getFailedAttempts() { return failedAttempts; }
    public void setFailedAttempts(int failedAttempts) { this.failedAttempts = failedAttempts; }
}
