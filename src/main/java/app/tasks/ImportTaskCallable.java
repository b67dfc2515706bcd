package app.tasks;

import androidx.leanback.widget.c0_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.List;
import java.util.concurrent.Callable;

import app.session.SessionManager2;

/**
 * Finds the local user a cloud playlist sync works for: the session's user, else the first
 * profile. Kind 1 (export) answers -1 when there is none; kind 2 (import) then takes user 1, whom
 * the sync merger creates.
 */
public final class ImportTaskCallable implements Callable<Long> {
    public final c0_2 importer;
    public final int kind;

    public ImportTaskCallable(c0_2 importer, int kind) {
        this.importer = importer;
        this.kind = kind;
    }

    @Override
    public Long call() {
        long userId = SessionManager2.getInstance(importer.a).getUserId();
        if (userId != -1L) {
            return userId;
        }
        List<UserEntity> users = AppDatabase.getInstance(importer.a).userDao().getAll();
        if (!users.isEmpty()) {
            return users.get(0).userId;
        }
        return kind == 2 ? 1L : -1L;
    }
}
