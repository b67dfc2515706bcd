package callbacks;

import android.os.Handler;

import app.ui.LiveDataObserver3;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * Work posted to the main thread by the films screen once it is built. Kind 9 follows the update
 * state, so content finished by an update while the screen is open is reloaded.
 */
public final class ActivityCallbackRunnable implements Runnable {
    public final FilmsActivity activity;
    public final Handler handler;
    public final int kind;

    public ActivityCallbackRunnable(FilmsActivity activity, Handler handler, int kind) {
        this.activity = activity;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.updateViewModel != null && !activity.isFinishing()) {
            activity.updateViewModel.stateChannel.observe(activity, new LiveDataObserver3(activity, 7));
        }
    }
}
