/*
 * Runs once a remote callable finishes: it either reports the callable's failure or runs a
 * PlaylistSyncTask with the finished task and target user on the ExecutorService taken from
 * remote. The branches differ in how a failure surfaces and in the task mode they pass.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.u_2;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutorService;

/**
 * Traite le résultat d'un appel pullPlaylists (mode 0) ou pushPlaylists (autre mode).
 */
public final class RemoteSyncContinuation implements Continuation {

    public final int mode;
    public final u_2 remote;
    public final long targetUserId;

    public RemoteSyncContinuation(u_2 remote, long targetUserId, int mode) {
        this.mode = mode;
        this.remote = remote;
        this.targetUserId = targetUserId;
    }

    @Override
    public final Object then(Task task) throws Exception {
        // Any mode other than 0 takes the default branch; for example, both 1 and 5 follow the
        // push path.
        switch (this.mode) {
            case 0:
                u_2 remote = this.remote;
                remote.getClass();
                if (!task.isSuccessful()) {
                    Log.w("PlaylistSyncRemoteRepo", "pullPlaylists() failed", task.getException());
                    Exception exception = task.getException();
                    // Returning a failed task instead of throwing fails the chained task with the
                    // callable's exception, or with the fallback when none is recorded.
                    return Tasks.forException(exception != null ? exception : new IllegalStateException("pull failed"));
                }

                // The finished callable task is passed whole to PlaylistSyncTask with mode 1 and
                // runs on remote's executor.
                return Tasks.call((ExecutorService) remote.e, new PlaylistSyncTask(remote, task, targetUserId, 1));
            default:
                u_2 remote2 = this.remote;
                remote2.getClass();

                if (!task.isSuccessful()) {
                    Log.w("PlaylistSyncRemoteRepo", "pushPlaylists() failed", task.getException());
                    // A failed push is rethrown instead, which fails this continuation's task with
                    // that exception, or with a fallback exception when none is recorded.
                    Exception exception = task.getException();
                    throw exception != null ? exception : new IllegalStateException("push failed");
                }
                // A successful push uses PlaylistSyncTask mode 0, unlike the pull branch's mode 1.
                return Tasks.call((ExecutorService) remote2.e, new PlaylistSyncTask(remote2, task, targetUserId, 0));
        }
    }
}
