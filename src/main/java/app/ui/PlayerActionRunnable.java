/*
 * Runnable that performs one player-screen action on VideoPlayerActivity, chosen by mode. The
 * actions are toggling auto resolution or auto frame rate, showing the current episode label,
 * ending a reconnect, hiding the loader, showing toasts, or closing the player. The runnable keeps
 * no state beyond the activity and the mode. Everything it changes lives in the activity or in
 * SettingsStore.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import app.util.SettingsStore;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.Locale;

public final class PlayerActionRunnable implements Runnable {
    public final int mode;
    public final VideoPlayerActivity activity;

    public PlayerActionRunnable(VideoPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                SettingsStore settings = SettingsStore.getInstance(activity);
                // The stored value is read before the write, so enabled holds the old state and
                // the toast reports the new one. An old value of true shows the inactive message.
                boolean enabled = settings.isAutoResolutionEnabled();
                boolean newValue = !enabled;
                ((SharedPreferences) settings.prefs).edit().putBoolean("auto_resolution_enabled", newValue).apply();
                activity.getQualityController().autoResolution = newValue;
                Toast.makeText(activity, enabled ? R.string.advanced_option_state_inactive : R.string.advanced_option_state_active, 0).show();
                activity.onAdvancedOptionChanged("auto-resolution-toggle");
                break;
            }
            case 1: {
                // Toggles the stored mode: any nonzero mode, such as 2, becomes 0, and 0 becomes
                // 1.
                int frameRateMode = 1;
                // Auto frame rate switching needs Android 11 (API 30) or newer
                if (Build.VERSION.SDK_INT < 30) {
                    // Below API 30 the mode is forced to 0, and the activity is neither refreshed
                    // nor told of a change.
                    SettingsStore.getInstance(activity).setAutoFrameRateMode(0);
                    Toast.makeText(activity, R.string.advanced_option_state_inactive, 0).show();
                } else {
                    SettingsStore settings = SettingsStore.getInstance(activity);
                    if (settings.getAutoFrameRateMode() != 0) {
                        frameRateMode = 0;
                    }
                    settings.setAutoFrameRateMode(frameRateMode);
                    Toast.makeText(activity, frameRateMode == 0 ? R.string.advanced_option_state_inactive : R.string.advanced_option_state_active, 0).show();
                    activity.refreshAutoFrameRateButton();
                    if (frameRateMode != 0) {
                        ExoPlayer player = activity.player;
                        if (player != null) {
                            float frameRate = activity.getFrameRate(player.getVideoFormat());
                            // When the current video format gives no usable rate, the last known
                            // rate is tried instead. If neither is valid, no rate is applied.
                            if (!VideoPlayerActivity.isValidFrameRate(frameRate)) {
                                frameRate = activity.lastFrameRate;
                            }
                            if (VideoPlayerActivity.isValidFrameRate(frameRate)) {
                                activity.applyFrameRate("auto-framerate-toggle", frameRate);
                            }
                        }
                    } else {
                        // Turning the option off calls resetFrameRate instead of applying a rate.
                        activity.resetFrameRate();
                    }
                    activity.onAdvancedOptionChanged("auto-framerate-toggle");
                }
                break;
            }
            case 2: {
                Locale locale = Locale.getDefault();
                Object[] args = new Object[3];
                args[0] = activity.currentEpisode.seasonNumber;
                args[1] = activity.currentEpisode.episodeNumber;
                activity.currentEpisode.getTitle();
                args[2] = activity.currentEpisode.getTitle();
                // Two-digit padding turns season 1, episode 5, titled Pilot, into S01E05: Pilot.
                String episodeLabel = String.format(locale, "S%02dE%02d: %s", args);
                activity.episodeInfoText.setText(episodeLabel);
                activity.episodeInfoText.setVisibility(View.VISIBLE);
                activity.episodeDetailsText.setText(activity.buildEpisodeDescription());
                activity.episodeDetailsText.setVisibility(View.VISIBLE);
                break;
            }
            case 3:
                // Loading is hidden and playback resumed before the reconnect flag and start time
                // are cleared to false and 0.
                activity.hideLoadingIndicator();
                activity.resumePlayback();
                activity.isReconnecting = false;
                activity.reconnectStartTime = 0L;
                break;
            case 4:
                activity.hideLoadingIndicator();
                break;
            case 5:
                // Modes 5, 7 and 8 pass a string resource to a shared toast helper. The last
                // argument is 1 for modes 5 and 7 and 0 for mode 8.
                androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.str0acc, activity, 1);
                break;
            case 6:
                activity.finish();
                break;
            case 7:
                androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.toast_episode_url_unavailable, activity, 1);
                break;
            case 8:
                androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.str0af2, activity, 0);
                break;
            default:
                // Any other mode shows a long toast and closes the activity; duration 1 is
                // LENGTH_LONG, while the 0 used above is LENGTH_SHORT.
                Toast.makeText(activity, activity.getString(R.string.toast_missing_video_url), 1).show();
                activity.finish();
                break;
        }
    }
}
