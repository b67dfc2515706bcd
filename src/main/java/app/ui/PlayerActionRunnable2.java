/*
 * Runs one playback action on the VideoPlayerActivity held by a PlayerEventListener2. Mode 0
 * applies the audio fallback, mode 1 restarts a player that is not playing from the beginning, and
 * any other mode shows an error toast and closes the player screen.
 */
package app.ui;

import android.widget.Toast;

import androidx.media3.common.Player;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlayerActionRunnable2 implements Runnable {

    public final PlayerEventListener2 target;
    public final int mode;

    public PlayerActionRunnable2(PlayerEventListener2 playbackStateListener, int i) {
        this.mode = i;
        this.target = playbackStateListener;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VideoPlayerActivity.applyAudioFallback(this.target.activity);
                break;
            case 1:
                VideoPlayerActivity activity = this.target.activity;
                // Restarts only when the player exists and is not already playing; with no player,
                // nothing happens.
                if (activity.player == null || !activity.player.isPlaying()) {
                    Player player = activity.player;
                    if (player != null) {
                        try {
                            // Seeking to 0 before play makes playback begin from the start rather
                            // than from where it stopped.
                            player.seekTo(0L);
                            activity.player.play();
                            break;
                        } catch (Exception e) {
                            // Restart failures are reported to the user instead of escaping from
                            // the runnable.
                            androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.error_playback_restart, activity, 1);
                            break;
                        }
                    }
                }
                break;
            default:
                VideoPlayerActivity externalPlayerActivity = this.target.activity;
                Toast.makeText(externalPlayerActivity, externalPlayerActivity.getString(R.string.toast_erreur_lors_de_la_1), 0).show();
                // The activity is closed right after the toast is queued, so the message appears
                // as the player screen goes away.
                externalPlayerActivity.finish();
                break;
        }
    }
}
