package app.syncstate;

import androidx.leanback.widget.t_2;

import app.cloudsync.SyncSession;

/**
 * Where a cloud sync pairing stands. status counts from 1: 1 idle, 2 waiting for the backend,
 * 3 session available (session set), 4 failed (error set).
 */
public final class PairingState {
    public final int status;
    public final SyncSession session;
    public final t_2 error;

    public PairingState(int status, SyncSession session, t_2 error) {
        this.status = status;
        this.session = session;
        this.error = error;
    }
}
