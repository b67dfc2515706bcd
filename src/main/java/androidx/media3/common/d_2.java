package androidx.media3.common;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

/**
 * App listener the minifier put in this package: the last steps of a cloud playlist sync. Kind 16
 * logs a failed import started from a pairing session, kind 17 a failed import of the active user,
 * kind 18 ends an export: the push step answers with the task of its pushPlaylists call, which it
 * hands on.
 */
public final class d_2 implements OnFailureListener, Continuation<Object, Task<Object>> {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        if (kind == 16) {
            Log.w("AppIntroActivity", "[CLOUD SYNC] startCloudImportFromSession failed", e);
        } else {
            Log.w("CloudPlaylistSyncCoord", "importToCurrentUser() failed", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) {
        if (!task.isSuccessful()) {
            Log.w("CloudPlaylistSyncCoord", "exportCurrentUser() failed", task.getException());
            return task;
        }
        return (Task<Object>) task.getResult();
    }
}
