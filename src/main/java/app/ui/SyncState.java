/*
 * Mutable record of two long times, an active flag and a count.
 */
package app.ui;

public final class SyncState {
    public long lastModified;
    public long lastSyncTime;
    public boolean active;
    public int count;
}
