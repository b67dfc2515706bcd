/*
 * Starts the screen stored in launchIntent and closes the loading screen, so that going back does
 * not return to it.
 */
package app.ui;

import com.albevo.wave_iptv.LoadingActivity;

/** Kind 1: LoadingActivity opens the screen it prepared and closes. */
public final class ActivityLaunchRunnable implements Runnable {
    public final LoadingActivity activity;
    public final int kind;

    public ActivityLaunchRunnable(LoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // An activity that is already finishing launches nothing.
        if (!activity.isFinishing()) {
            activity.startActivity(activity.launchIntent);
            activity.finish();
        }
    }
}
