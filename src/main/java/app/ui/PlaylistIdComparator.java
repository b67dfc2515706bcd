/*
 * Orders playlist entries so the one whose id matches the current playlist comes first, and the
 * rest follow by name, ignoring case.
 */
package app.ui;

import com.albevo.wave_iptv.PlaylistManagementActivity;

import java.util.Comparator;

import app.model.PlaylistEntry;

public final class PlaylistIdComparator implements Comparator {
    public final long currentPlaylistId;


    public PlaylistIdComparator(long currentPlaylistId) {
        this.currentPlaylistId = currentPlaylistId;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        PlaylistEntry playlistEntry = (PlaylistEntry) obj;
        PlaylistEntry playlistEntry2 = (PlaylistEntry) obj2;
        int sortOrder = PlaylistManagementActivity.sortOrder;
        long playlistId = playlistEntry.playlist.getPlaylistId();
        long playlistId2 = playlistEntry2.playlist.getPlaylistId();
        long currentId = this.currentPlaylistId;
        // With current id 5, an entry with id 5 named "Zeta" sorts before one with id 2 named
        // "Alpha" and gets -1. When both entries or neither match, names decide.
        return playlistId == currentId && playlistId2 != currentId ? -1 : (playlistId2 == currentId && playlistId != currentId) ? 1 : playlistEntry.playlist.getName().compareToIgnoreCase(playlistEntry2.playlist.getName());
    }
}
