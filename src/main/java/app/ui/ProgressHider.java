package app.ui;

import android.view.View;

import com.albevo.wave_iptv.M3ULoadingActivity;

/** Kind 6: M3ULoadingActivity's overlay (shown while a QR import starts) is hidden again. */
public final class ProgressHider implements Runnable {
    public final M3ULoadingActivity activity;
    public final int kind;

    public ProgressHider(M3ULoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.loadingOverlay != null) {
            activity.loadingOverlay.setVisibility(View.GONE);
        }
    }
}
