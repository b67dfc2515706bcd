package app.ui;

import com.albevo.wave_iptv.UpdateService;
import com.oscar.flix.R;

import update.ProgressListener;
import update.UpdateServiceLogic;

/**
 * Runs once the staged EPG has been promoted in the background, and reports the end of the EPG
 * import: kind 1 through UpdateService's progress, kind 2 through the listener of
 * UpdateServiceLogic.
 */
public final class EpgCommitTask implements Runnable {
    public final int expected;
    public final int inserted;
    public final int kind;
    public final Object owner;
    public final Object listener;

    public EpgCommitTask(int expected, int inserted, int kind, Object owner, Object listener) {
        this.expected = expected;
        this.inserted = inserted;
        this.kind = kind;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (kind == 1) {
            UpdateService service = (UpdateService) owner;
            service.reportContentProgress("epg", 99, inserted, service.getString(R.string.update_epg_finalizing), expected);
            service.reportContentProgress("epg", 100, inserted, service.getString(R.string.update_epg_completed, inserted), expected);
        } else {
            UpdateServiceLogic logic = (UpdateServiceLogic) owner;
            ((ProgressListener) listener).onProgress(100, logic.context.getString(R.string.update_epg_completed, inserted));
        }
    }
}
