/*
 * Stops the loading activity's running import when its Stop button is clicked.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.M3ULoadingActivity;

/** Kind 0: M3ULoadingActivity's Stop button stops the import under way. */
public final class LoadingClickListener implements View.OnClickListener {
    public final M3ULoadingActivity activity;
    public final int kind;

    public LoadingClickListener(M3ULoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // importTask is null until an import has been set up; a click before then does nothing.
        if (activity.importTask != null) {
            activity.importTask.cancel();
        }
    }
}
