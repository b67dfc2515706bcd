/*
 * Turns a pairing function's answer into a SyncSession, with the parsing picked per call by kind.
 * CloudSyncRepository attaches it through continueWith, so whatever then returns or throws becomes
 * the Task its callers get.
 */
package app.cloudsync;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

/**
 * Reads a pairing function's answer into a SyncSession; a failed call fails with its error.
 * Kind 0: createSyncPairing (code, session, expiry). Kind 1: confirmSyncPairing (session, playlist
 * count, pairing time).
 */
public final class RepositoryContinuation implements Continuation<HttpsCallableResult, SyncSession> {
    public final CloudSyncRepository repository;
    public final int kind;

    public RepositoryContinuation(CloudSyncRepository repository, int kind) {
        this.repository = repository;
        this.kind = kind;
    }

    @Override
    public SyncSession then(Task<HttpsCallableResult> task) throws Exception {
        if (!task.isSuccessful()) {
            // Rethrowing fails the resulting Task with the call's own exception rather than with a
            // new one.
            throw task.getException();
        }
        Object data = task.getResult().getData();
        // A null or non-map answer fails here instead of with a ClassCastException below.
        if (!(data instanceof Map)) {
            throw new IllegalStateException("Malformed pairing answer");
        }
        Map<?, ?> map = (Map<?, ?>) data;
        SyncSession session = new SyncSession();
        // A key the answer leaves out leaves its field null.
        session.sessionId = (String) map.get("sessionId");
        session.ownerUid = (String) map.get("ownerUid");
        // Any kind other than 0 is read as a confirmation. Expiry and pairing time both go into
        // secondDetail, kept as the raw values sent.
        if (kind == 0) {
            session.code = (String) map.get("code");
            session.secondDetail = map.get("expiresAt");
        } else {
            session.firstDetail = map.get("playlistCount");
            session.secondDetail = map.get("pairedAt");
        }
        return session;
    }
}
