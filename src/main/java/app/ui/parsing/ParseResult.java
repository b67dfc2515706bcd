package app.ui.parsing;

/**
 * Outcome of splitting an Xtream playlist address (get.php?username=..&password=..) into the
 * server and the login; on failure, the reason.
 */
public final class ParseResult {
    public final boolean success;
    public final Object server;
    public final Object username;
    public final Object password;
    public final Object error;
    public final String errorMessage;

    private ParseResult(boolean success, String server, String username, String password, String error) {
        this.success = success;
        this.server = server;
        this.username = username;
        this.password = password;
        this.error = error;
        this.errorMessage = error;
    }

    public static ParseResult ok(String server, String username, String password) {
        return new ParseResult(true, server, username, password, null);
    }

    public static ParseResult failure(String error) {
        return new ParseResult(false, null, null, null, error);
    }

    /** The server address the playlist is stored under. */
    public String getUrl() {
        return (String) server;
    }
}
