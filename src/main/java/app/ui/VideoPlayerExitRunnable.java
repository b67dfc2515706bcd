package app.ui;

import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Affiche un message d'erreur du lecteur, puis ferme éventuellement l'activité.
 */
public final class VideoPlayerExitRunnable implements Runnable {

    /**
     * Only its activity is used, for the message and for finish().
     */
    public final PlayerEventListener2 owner;
    /** 0 = affiche le message puis ferme le lecteur, sinon affiche seulement le message. */
    public final int action;

    public VideoPlayerExitRunnable(PlayerEventListener2 owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                VideoPlayerActivity activity = owner.activity;
                // The toast is created before finish() and stays on screen after the activity
                // closes.
                Toast.makeText(activity, activity.getString(R.string.str0ae1), Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
            default: {
                VideoPlayerActivity activity = owner.activity;
                androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.str0ae1, activity, 0);
                return;
            }
        }
    }
}
