/*
 * Leaves the splash screen by starting the stored intent and then finishing the splash activity,
 * so Back does not return to it.
 */
package app.ui;

import android.content.Intent;

import com.albevo.wave_iptv.SplashActivity;

public final class SplashNavigationRunnable implements Runnable {
    public final int mode;
    public final SplashActivity activity;
    public final Intent intent;

    public SplashNavigationRunnable(SplashActivity splashActivity, Intent intent, int i) {
        this.mode = i;
        this.activity = splashActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        Intent intent = this.intent;
        SplashActivity splashActivity = this.activity;
        // Both branches are identical, so mode has no effect on what happens.
        switch (mode) {
            case 0:
                splashActivity.startActivity(intent);
                splashActivity.finish();
                break;
            default:
                splashActivity.startActivity(intent);
                splashActivity.finish();
                break;
        }
    }
}
