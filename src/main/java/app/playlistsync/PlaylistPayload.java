package app.playlistsync;

import java.util.ArrayList;

/**
 * One playlist as cloud sync sends and receives it (pushPlaylists / pullPlaylists), with its
 * favourites and viewing history.
 */
public final class PlaylistPayload {
    public long localPlaylistId;
    public String remotePlaylistUuid;
    public String name;
    public String type;
    public String serverUrl;
    public String username;
    public String password;
    public String epgUrl;
    public boolean isActive;
    public long lastUpdatedAt;
    public final ArrayList<PlaylistRecord> favorites = new ArrayList<>();
    public final ArrayList<SyncRecord> history = new ArrayList<>();
}
