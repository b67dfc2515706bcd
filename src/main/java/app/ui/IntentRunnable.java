package app.ui;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen from the main thread once its intent is ready (kind 1: the film player). */
public final class IntentRunnable implements Runnable {
    public final Activity activity;
    public final Intent intent;
    public final int kind;

    public IntentRunnable(Activity activity, Intent intent, int kind) {
        this.activity = activity;
        this.intent = intent;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.startActivity(intent);
        }
    }
}
