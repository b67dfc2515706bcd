package androidx.media3.exoplayer.analytics;

import androidx.fragment.app.Fragment;

/**
 * App runnable the minifier put in this package. Kind 25: runs the action only while the fragment
 * is still added (a PIN created from the group visibility list).
 */
public final class a_2 implements Runnable {
    public final Object target;
    public final Runnable action;
    public final int kind;

    public a_2(Object target, Runnable action, int kind) {
        this.target = target;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 25) {
            Fragment fragment = (Fragment) target;
            if (fragment.isAdded() && action != null) {
                action.run();
            }
        }
    }
}
