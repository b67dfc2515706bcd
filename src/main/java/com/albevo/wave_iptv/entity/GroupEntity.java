package com.albevo.wave_iptv.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A category of channels, films or series inside one playlist (table groups).
 */
@Entity(tableName = "groups",
        indices = {@Index(value = {"playlistId", "originalName", "type"}, unique = true), @Index("userId")})
public class GroupEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long playlistId;
    public String categoryId;
    @NonNull
    public String originalName = "";
    public String customName;
    @NonNull
    public String type = "";
    @ColumnInfo(name = "displayOrder")
    public int order;
    public Date addedOn;
    public boolean isVisible = true;
    public Long userId;
    public boolean isCustom;
    public String accentColor;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getPlaylistId() { return playlistId; }
    public void setPlaylistId(long playlistId) { this.playlistId = playlistId; }
    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    @NonNull
    public String getOriginalName() { return originalName; }
    public void setOriginalName(@NonNull String originalName) { this.originalName = originalName; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    @NonNull
    public String getType() { return type; }
    public void setType(@NonNull String type) { this.type = type; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public Date getAddedOn() { return addedOn; }
    public void setAddedOn(Date addedOn) { this.addedOn = addedOn; }
    public boolean isVisible() { return isVisible; }
    public void setVisible(boolean visible) { this.isVisible = visible; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public boolean isCustom() { return isCustom; }
    public void setCustom(boolean custom) { this.isCustom = custom; }
    public String getAccentColor() { return accentColor; }
    public void setAccentColor(String accentColor) { this.accentColor = accentColor; }

    /** The custom name when one is set, else the name the playlist gave. */
    public String getDisplayName() {
        return customName != null && !customName.isEmpty() ? customName : originalName;
    }
}
