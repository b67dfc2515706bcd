/*
 * Branches on kind each time it runs; target and payload are cast to that branch's types, so a
 * mismatched pairing throws ClassCastException, and every kind but 1 takes the splash branch.
 */
package android.support.v4.os;

import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.SplashActivity;

/**
 * Runnable shared by two screens. kind 1: SettingsActivity marks a menu item, trying again
 * while the menu is not laid out yet. kind 2: SplashActivity runs its pending launch.
 */
public final class d_2 implements Runnable {
    private static final int MAX_RETRIES = 10;

    public final Object target;
    public final Object payload;
    public final int value;
    public final int kind;

    public d_2(Object target, Object payload, int value, int kind) {
        this.target = target;
        this.payload = payload;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                SettingsActivity activity = (SettingsActivity) target;
                // The shared int[] keeps the attempt count across reposts of this same Runnable.
                int[] retryCount = (int[]) payload;
                if (activity.navigationView.getHeight() > 0) {
                    activity.navigationView.setCheckedItem(value);
                } else if (retryCount[0]++ < MAX_RETRIES) {
                    // The post-increment lets ten reposts through, at counts 0 to 9, 50 ms apart;
                    // after that the item is left unchecked without notice.
                    activity.navigationView.postDelayed(this, 50L);
                }
                return;
            }
            default: {
                SplashActivity splash = (SplashActivity) target;
                // pendingLaunch is cleared before the finishing check, so it is cleared even when
                // the launch is skipped.
                splash.pendingLaunch = null;
                if (splash.isFinishing() || splash.isDestroyed()) {
                    return;
                }
                ((Runnable) payload).run();
            }
        }
    }
}
