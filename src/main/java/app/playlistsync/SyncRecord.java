/*
 * Plain mutable holder for one track's fields, including a deleted flag.
 */
package app.playlistsync;

public final class SyncRecord {
    public String trackId;
    public String title;
    public long durationMs;
    public long addedAt;
    public long updatedAt;
    public boolean deleted;
}
