package com.albevo.wave_iptv.dao;

import androidx.lifecycle.LiveData;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Playlists of the users (table playlists). Implemented by app.groups.dao.PlaylistDaoImpl, which
 * AppDatabase hands out.
 */
public interface PlaylistDao {

    LiveData<PlaylistEntity> observePlaylist(long playlistId);

    LiveData<List<PlaylistEntity>> observePlaylistsByUserOwner(long userOwnerId);

    PlaylistEntity getPlaylistById(long playlistId);

    ArrayList<PlaylistEntity> getPlaylistsByUserOwner(long userOwnerId);

    ArrayList<PlaylistEntity> getAllPlaylists();

    PlaylistEntity getActivePlaylistByUserOwner(long userOwnerId);

    int countPlaylists();

    long insertPlaylist(PlaylistEntity playlist);

    void updatePlaylist(PlaylistEntity playlist);

    void deletePlaylist(PlaylistEntity playlist);

    void deleteById(long playlistId);

    int deleteByUserOwner(long userOwnerId);

    void updateLastUpdateDate(long playlistId, Date date);

    void updateUserOwner(long oldOwnerId, long newOwnerId);

    /** Hands every playlist of one user to another; the implementation runs it in a transaction. */
    default void transferOwnership(long oldOwnerId, long newOwnerId) {
        updateUserOwner(oldOwnerId, newOwnerId);
    }

    /** Makes playlistId the user's only active playlist. */
    default void setActiveForUser(long userId, long playlistId) {
        for (PlaylistEntity playlist : getPlaylistsByUserOwner(userId)) {
            boolean active = playlist.playlistId == playlistId;
            if (playlist.isActive != active) {
                playlist.isActive = active;
                updatePlaylist(playlist);
            }
        }
    }
}
