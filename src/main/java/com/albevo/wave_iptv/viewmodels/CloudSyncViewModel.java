/*
 * Exposes the pairing state, sync result and error text as LiveData, and runs the export as a
 * chain of Play services Tasks. First createPairing opens a session, then exportCurrentUser pushes
 * the playlists to that session, then a CloudSyncResult is built from the session's code, its id
 * and the number of mapped playlists. The playlist-sync helper is created on the first export and
 * reused. messageRes maps a failure's kind to a string resource and falls back to the generic
 * message.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.leanback.widget.c0_2;
import androidx.leanback.widget.t_2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.oscar.flix.R;

import java.util.Map;

import app.account.AccountStore;
import app.cloudsync.CloudSyncRepository;
import app.cloudsync.SyncSession;
import app.playlistsync.RemoteMappingResult;
import app.syncstate.CloudSyncResult;
import app.syncstate.CloudSyncTaskListener;
import app.syncstate.PairingState;

/**
 * Cloud sync of playlists: pairing with a code (confirmed from the connection menu) and the export
 * of this device's playlists to a new session (the cloud sync screen).
 */
public class CloudSyncViewModel extends AndroidViewModel {
    /**
     * Starts at state 1 with no data; startExport sets state 2 before any request is made.
     */
    public final MutableLiveData<PairingState> pairingState = new MutableLiveData<>(new PairingState(1, null, null));
    public final MutableLiveData<CloudSyncResult> syncResult = new MutableLiveData<>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    public final FirebaseAuth auth = FirebaseAuth.getInstance();
    public final AccountStore accountStore;
    public final CloudSyncRepository repository = new CloudSyncRepository();
    /**
     * Null until the first startExport, then kept for every later export of this ViewModel.
     */
    private c0_2 playlistSync;

    public CloudSyncViewModel(@NonNull Application application) {
        super(application);
        accountStore = new AccountStore(application);
    }

    /**
     * Uses setValue, so callers must be on the main thread.
     */
    public void showError(String message) {
        errorMessage.setValue(message);
    }

    /** The signed-in account, else the account a session gave this device, else null. */
    public String accountId() {
        FirebaseUser user = auth.getCurrentUser();
        // The Firebase uid wins; the stored id is one an earlier export saved from a session
        // owner, and it may be null.
        return user != null ? user.getUid() : accountStore.getUserId();
    }

    /**
     * Opens a sync session for this device and pushes the active user's playlists to it; the result
     * carries the code to enter on the other device.
     */
    public void startExport(String deviceId, Map<String, Object> deviceInfo) {
        // Set before the request so the screen can react at once; this call must run on the main
        // thread.
        pairingState.setValue(new PairingState(2, null, null));
        if (playlistSync == null) {
            playlistSync = new c0_2(getApplication());
        }
        // Local copy so the lambda keeps the same instance.
        c0_2 sync = playlistSync;
        repository.createPairing(deviceId, deviceInfo, accountId())
                .onSuccessTask(session -> {
                    // Only a non-null owner replaces the stored account id; a session without one
                    // leaves the previous id.
                    if (session.ownerUid != null) {
                        accountStore.setUserId(session.ownerUid);
                    }
                    return sync.exportCurrentUser(session.sessionId).continueWith(task -> {
                        // continueWith runs on failure too, so rethrowing makes the chain fail
                        // with the export's own exception and reach the failure listener instead
                        // of reporting a zero count.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        Object mapping = task.getResult();
                        // The count is the size of the local-to-remote id map, so three mapped
                        // playlists give 3. Any other result type, or a null map, gives 0.
                        int count = mapping instanceof RemoteMappingResult && ((RemoteMappingResult) mapping).remoteUuidByLocalId != null
                                ? ((RemoteMappingResult) mapping).remoteUuidByLocalId.size() : 0;
                        return (Object) new CloudSyncResult(session.code, session.sessionId, count);
                    });
                })
                .addOnSuccessListener(new CloudSyncTaskListener(this, 6))
                .addOnFailureListener(new CloudSyncTaskListener(this, 7));
    }

    /** The app's message for a failed sync step. */
    public static int messageRes(t_2 error) {
        if (error == null) {
            return R.string.cloud_sync_error_generic;
        }
        // Kinds not listed fall through to the generic message.
        switch (error.a) {
            case t_2.INVALID_CODE:
                return R.string.cloud_sync_error_invalid_code;
            case t_2.EXPIRED:
                return R.string.cloud_sync_error_expired;
            case t_2.RATE_LIMITED:
                return R.string.cloud_sync_error_rate_limited;
            case t_2.PERMISSION:
                return R.string.cloud_sync_error_permission;
            case t_2.NOT_PREMIUM:
                return R.string.cloud_sync_error_not_premium;
            case t_2.NETWORK:
                return R.string.cloud_sync_error_network;
            default:
                return R.string.cloud_sync_error_generic;
        }
    }
}
