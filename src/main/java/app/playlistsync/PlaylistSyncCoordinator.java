/*
 * Starts an export or an import of playlists for the user whose id comes from an earlier task,
 * tagging both with the stored session id. The Task-based then is the export path: it turns a
 * failed lookup or the -1 id into a failed task, and otherwise runs PlaylistSyncTask mode 2 on the
 * ExecutorService taken from owner. The result-based then is the import path: it calls the
 * pullPlaylists function, chains RemoteSyncContinuation mode 0, and adds a success step and a
 * failure listener.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.u_2;
import androidx.leanback.widget.c0_2;
import androidx.media3.common.d_2;
import androidx.media3.exoplayer.analytics.a_2;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Continuations d'export et d'import des playlists de l'utilisateur actif.
 */
public final class PlaylistSyncCoordinator implements Continuation, SuccessContinuation {

    public final c0_2 owner;
    public final String sessionId;

    public PlaylistSyncCoordinator(c0_2 owner, String sessionId) {

        this.owner = owner;
        this.sessionId = sessionId;
    }

    /**
     * Runs even when the lookup failed, so it passes that exception on in a failed task, or a
     * fallback exception when none is recorded.
     */
    @Override
    public Object then(Task task) {

        c0_2 owner2 = this.owner;
        owner2.getClass();
        boolean successful = task.isSuccessful();
        String syncSessionId = this.sessionId;
        if (!successful) {
            Exception exception = task.getException();
            Log.w("CloudPlaylistSyncCoord", "exportCurrentUser() unable to resolve user", exception);
            return Tasks.forException(exception != null ? exception : new IllegalStateException("No active user for export"));
        }
        // The result is unboxed to a long; -1 means no active user, which gives a failed task
        // instead of an export.
        long targetUserId = (Long) task.getResult();
        if (targetUserId == -1) {
            Log.w("CloudPlaylistSyncCoord", "Aucun user actif, export ignoré");
            return Tasks.forException(new IllegalStateException("No active user for export"));
        }

        Log.d("CloudPlaylistSyncCoord", "exportCurrentUser() start sessionId=" + syncSessionId + " userId=" + targetUserId);
        return Tasks.call((ExecutorService) owner2.e, new PlaylistSyncTask(owner2, syncSessionId, targetUserId, 2))
                .continueWithTask(new d_2(18));
    }

    /**
     * Reached only after a successful lookup, so only the -1 sentinel needs rejecting here.
     */
    @Override
    public Task then(Object obj) {
        c0_2 owner2 = this.owner;
        owner2.getClass();
        Long targetUserId = (Long) obj;
        if (targetUserId == -1L) {
            Log.w("CloudPlaylistSyncCoord", "Aucun user actif, import ignoré");
            return Tasks.forException(new IllegalStateException("No active user for import"));
        }

        String str = this.sessionId;
        Log.d("CloudPlaylistSyncCoord", "importToCurrentUser() start sessionId=" + str + " userId=" + targetUserId);
        long pullUserId = targetUserId;
        u_2 remote = (u_2) owner2.b;
        remote.getClass();
        Log.d("PlaylistSyncRemoteRepo", "pullPlaylists() start sessionId=" + str + " targetUserId=" + pullUserId);
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionId", str);
        // The failure listener only observes errors from the call, its processing or the success
        // step; it does not change the returned task.
        return ((FirebaseFunctions) remote.b).getHttpsCallable("pullPlaylists").call(map)
                .continueWithTask(new RemoteSyncContinuation(remote, pullUserId, 0))
                .onSuccessTask(new a_2(owner2, targetUserId, 13)).addOnFailureListener(new d_2(17));
    }
}
