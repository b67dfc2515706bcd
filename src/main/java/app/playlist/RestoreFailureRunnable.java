package app.playlist;

import android.widget.Toast;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.oscar.flix.R;

/**
 * UI steps of the onboarding after background work. Kind 4: the backup could not be restored.
 * Kind 7: the import and its follow-up tasks are done, the onboarding ends.
 */
public final class RestoreFailureRunnable implements Runnable {
    public final AppIntroActivity activity;
    public final int kind;

    public RestoreFailureRunnable(AppIntroActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            activity.hideProgress();
            Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
        } else {
            activity.finishIntro();
        }
    }
}
