/*
 * Plain mutable holder for one playlist; position is a nullable Integer.
 */
package app.playlistsync;

public final class PlaylistRecord {
    public String playlistId;
    public String title;
    public long updatedAt;
    public Integer position;
}
