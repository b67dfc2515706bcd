package app.navigation;

/** A place in the guide to open: an item (a channel) of a playlist. */
public final class NavigationTarget {
    public final long playlistId;
    public final Object targetId;

    public NavigationTarget(long playlistId, Object targetId) {
        this.playlistId = playlistId;
        this.targetId = targetId;
    }
}
