package session;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.session.LoginResult;
import app.session.SessionManager2;

import java.util.function.Supplier;

/**
 * Kind 0: recovers the session of the manager, off the main thread. The remembered user must
 * still exist; the remembered playlist is kept when that user owns it, else the user's first
 * playlist is taken. Without a user or a playlist nothing is restored.
 */
public final class ApiCall implements Supplier<LoginResult> {
    public final SessionManager2 manager;
    public final int kind;

    public ApiCall(SessionManager2 manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public LoginResult get() {
        long userId = manager.getUserId();
        boolean hasStoredSession = userId != SessionManager2.NO_ID;
        boolean hasStoredLogin = !manager.db.userDao().getAll().isEmpty();
        if (!hasStoredSession || manager.db.userDao().findById(userId) == null) {
            return new LoginResult(false, hasStoredLogin, hasStoredSession);
        }
        long playlistId = manager.getPlaylistId();
        PlaylistEntity playlist = playlistId != SessionManager2.NO_ID ? manager.db.playlistDao().getPlaylistById(playlistId) : null;
        if (playlist == null || playlist.getUserOwnerId() != userId) {
            manager.selectFirstPlaylist(userId);
        }
        return new LoginResult(manager.getPlaylistId() != SessionManager2.NO_ID, hasStoredLogin, true);
    }
}
