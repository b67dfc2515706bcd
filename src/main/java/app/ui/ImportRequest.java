package app.ui;

/**
 * A playlist for M3ULoadingActivity to import: its label, type label, address, and for an Xtream
 * server the login and server (null for an M3U playlist). playlistId is the playlist to import
 * into, -1 for a new one.
 */
public final class ImportRequest {
    public final String label;
    public final String type;
    public final String url;
    public final String username;
    public final String password;
    public final String server;
    public long playlistId = -1L;

    public ImportRequest(String label, String type, String url, String username, String password, String server) {
        this.label = label;
        this.type = type;
        this.url = url;
        this.username = username;
        this.password = password;
        this.server = server;
    }

    public boolean isXtream() {
        return server != null && username != null && password != null;
    }
}
