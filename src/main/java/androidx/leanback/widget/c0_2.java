package androidx.leanback.widget;

import android.content.Context;

import androidx.emoji2.text.u_2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.playlistsync.PlaylistSyncCoordinator;
import app.tasks.ImportTaskCallable;

/**
 * App class the minifier put in this package: the cloud playlist sync of the active user
 * ("CloudPlaylistSyncCoord"): a the application context, b the cloud repository, e the executor
 * its steps run on.
 */
public final class c0_2 {
    public final Context a;
    public final Object b;
    public final Object e;

    public c0_2(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        a = context.getApplicationContext();
        e = executor;
        b = new u_2(a, executor);
    }

    /** Pushes the active user's playlists to the sync session. */
    public Task<Object> exportCurrentUser(String sessionId) {
        return Tasks.call((ExecutorService) e, new ImportTaskCallable(this, 1))
                .continueWithTask(new PlaylistSyncCoordinator(this, sessionId));
    }
}
