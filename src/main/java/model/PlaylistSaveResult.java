package model;

/**
 * Outcome of saving a new playlist: on success the owner and the new playlist id, on failure the
 * message and playlist id -1.
 */
public final class PlaylistSaveResult {
    public final boolean success;
    public final String message;
    public final long userId;
    public final long playlistId;

    public PlaylistSaveResult(boolean success, String message, long userId, long playlistId) {
        this.success = success;
        this.message = message;
        this.userId = userId;
        this.playlistId = playlistId;
    }
}
