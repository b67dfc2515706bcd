package app.playlist;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Playlists whose deletion is under way, with the time it was asked; a second request for the
 * same playlist is dropped until the deletion ends, or for at most a minute.
 */
public final class PlaylistDeleteGuardian {
    private static final long MAX_PENDING_MS = 60_000L;
    public static final ConcurrentHashMap<Long, Long> deletionTimestamps = new ConcurrentHashMap<>();

    private PlaylistDeleteGuardian() {
    }

    public static boolean isDeletionPending(long playlistId) {
        Long since = deletionTimestamps.get(playlistId);
        if (since == null) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - since > MAX_PENDING_MS) {
            deletionTimestamps.remove(playlistId);
            return false;
        }
        return true;
    }
}
