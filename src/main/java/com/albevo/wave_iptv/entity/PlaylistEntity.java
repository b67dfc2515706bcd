package com.albevo.wave_iptv.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A playlist source of one user (table playlists): an M3U URL or an Xtream server.
 */
@Entity(tableName = "playlists")
public class PlaylistEntity {
    @PrimaryKey(autoGenerate = true)
    public long playlistId;
    public long userOwnerId;
    public String name;
    public String type;
    public String serverUrl;
    public String username;
    public String password;
    public boolean isActive;
    public Date addedDate;
    public Date lastUpdateDate;
    public String epgUrl;

    public long getPlaylistId() { return playlistId; }
    public void setPlaylistId(long playlistId) { this.playlistId = playlistId; }
    public long getUserOwnerId() { return userOwnerId; }
    public void setUserOwnerId(long userOwnerId) { this.userOwnerId = userOwnerId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { this.isActive = active; }
    public Date getAddedDate() { return addedDate; }
    public void setAddedDate(Date addedDate) { this.addedDate = addedDate; }
    public Date getLastUpdateDate() { return lastUpdateDate; }
    public void setLastUpdateDate(Date lastUpdateDate) { this.lastUpdateDate = lastUpdateDate; }
    public String getEpgUrl() { return epgUrl; }
    public void setEpgUrl(String epgUrl) { this.epgUrl = epgUrl; }
}
