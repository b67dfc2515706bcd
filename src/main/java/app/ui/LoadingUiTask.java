package app.ui;

import com.albevo.wave_iptv.M3ULoadingActivity;

/** Kind 5: the remote's focus goes to M3ULoadingActivity's Stop button while loading. */
public final class LoadingUiTask implements Runnable {
    public final M3ULoadingActivity activity;
    public final int kind;

    public LoadingUiTask(M3ULoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.stopButton != null) {
            activity.stopButton.requestFocus();
        }
    }
}
