/*
 * Runnable tied to the video player activity through a PlayerEventListener2. Type 0 restarts
 * playback from position 0 unless the player is already playing, showing a toast if the seek or
 * play throws. Any other type shows an error toast and finishes the activity.
 */
package app.ui;

import android.widget.Toast;

import androidx.media3.common.Player;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlayerRestartTask implements Runnable {

	public final int type;
	public final PlayerEventListener2 listener;

	public PlayerRestartTask(PlayerEventListener2 playerListener, int i) {
		this.type = i;
		this.listener = playerListener;
	}

	@Override
	public final void run() {
		switch (this.type) {
			case 0: {
				// Restart playback from the beginning if it is not already playing
				VideoPlayerActivity videoPlayerActivity = this.listener.activity;
				// With a null player this test passes, but the inner check makes the task do
				// nothing.
				if (videoPlayerActivity.player == null || !videoPlayerActivity.player.isPlaying()) {
					Player player = videoPlayerActivity.player;
					if (player != null) {
						try {
							player.seekTo(0L);
							videoPlayerActivity.player.play();
						} catch (Exception e) {
							androidx.media3.exoplayer.analytics.InlineHelpers.toast(videoPlayerActivity, R.string.str0ae1, videoPlayerActivity, 1);
						}
					}
				}
				return;
			}
			default:
				VideoPlayerActivity videoPlayerActivity2 = this.listener.activity;
				// Duration 0 is Toast.LENGTH_SHORT; the toast is shown before finish is called.
				Toast.makeText(videoPlayerActivity2, videoPlayerActivity2.getString(R.string.toast_erreur_lors_de_la_1), 0).show();
				videoPlayerActivity2.finish();
		}
	}
}
