package app.syncstate;

import android.text.TextUtils;
import android.util.Log;

import androidx.leanback.widget.t_2;

import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.cloudsync.SyncSession;

/**
 * Ends a cloud sync step in the view model. Kind 4: a confirmed pairing (the session becomes
 * available and its owner the device's account). Kind 5: a refused pairing. Kind 6: a finished
 * export (its result). Kind 7: a failed export.
 */
public final class CloudSyncTaskListener implements OnSuccessListener<Object>, OnFailureListener {
    public final CloudSyncViewModel model;
    public final int kind;

    public CloudSyncTaskListener(CloudSyncViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        if (kind == 6) {
            model.syncResult.setValue((CloudSyncResult) result);
            model.pairingState.setValue(new PairingState(1, null, null));
            return;
        }
        SyncSession session = (SyncSession) result;
        Log.d("CloudSyncViewModel", "confirmPairingCode() success sessionId=" + session.sessionId);
        if (model.accountStore != null && !TextUtils.isEmpty(session.ownerUid)) {
            model.accountStore.setUserId(session.ownerUid);
        }
        model.pairingState.setValue(new PairingState(3, session, null));
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("CloudSyncViewModel", kind == 7 ? "export failed" : "confirmPairingCode() failed", e);
        model.pairingState.setValue(new PairingState(4, null, t_2.from(e)));
    }
}
