package app.cloudsync;

/**
 * A cloud sync session as the backend describes it: its id, its owner account, and two details
 * shown to the user (the number of playlists it holds and when it was paired or expires).
 */
public final class SyncSession {
    public String sessionId;
    public String ownerUid;
    public String code;
    public Object firstDetail;
    public Object secondDetail;
}
