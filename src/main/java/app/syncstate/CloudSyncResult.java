package app.syncstate;

/**
 * A finished cloud sync export: the pairing code the other device enters, its session and how
 * many playlists were sent.
 */
public final class CloudSyncResult {
    public final String code;
    public final String sessionId;
    public final int playlistCount;

    public CloudSyncResult(String code, String sessionId, int playlistCount) {
        this.code = code;
        this.sessionId = sessionId;
        this.playlistCount = playlistCount;
    }
}
