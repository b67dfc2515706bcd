package app.session;

/**
 * The outcome of a session recovery: whether a usable session was restored, and what local data
 * exists when it wasn't (profiles, a remembered session).
 */
public final class LoginResult {
    public final boolean restored;
    public final boolean hasStoredLogin;
    public final boolean hasStoredSession;

    public LoginResult(boolean restored, boolean hasStoredLogin, boolean hasStoredSession) {
        this.restored = restored;
        this.hasStoredLogin = hasStoredLogin;
        this.hasStoredSession = hasStoredSession;
    }
}
