package androidx.media3.exoplayer.analytics;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.c0_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * App runnable the minifier put in this package. Kind 25: runs the action only while the fragment
 * is still added (a PIN created from the group visibility list). Kind 13: after a cloud pull, finds
 * the user's active playlist (else its first one, else null) on the sync's executor.
 */
public final class a_2 implements Runnable, SuccessContinuation<Object, Object> {
    public final Object target;
    public final Runnable action;
    public final int kind;
    public final long userId;

    public a_2(Object target, Runnable action, int kind) {
        this.target = target;
        this.action = action;
        this.kind = kind;
        this.userId = -1L;
    }

    public a_2(Object target, long userId, int kind) {
        this.target = target;
        this.action = null;
        this.kind = kind;
        this.userId = userId;
    }

    @Override
    public Task<Object> then(Object pulled) {
        c0_2 owner = (c0_2) target;
        return Tasks.call((ExecutorService) owner.e, () -> {
            PlaylistDao dao = AppDatabase.getInstance(owner.a).playlistDao();
            PlaylistEntity active = dao.getActivePlaylistByUserOwner(userId);
            if (active != null) {
                return active;
            }
            ArrayList<PlaylistEntity> playlists = dao.getPlaylistsByUserOwner(userId);
            return playlists.isEmpty() ? null : playlists.get(0);
        });
    }

    @Override
    public void run() {
        if (kind == 25) {
            Fragment fragment = (Fragment) target;
            if (fragment.isAdded() && action != null) {
                action.run();
            }
        }
    }
}
