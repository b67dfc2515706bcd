/*
 * Reacts to one switch in the TV player's advanced options, picked by the action code: audio
 * tunneling, native resolution, auto resolution, or stream delivery format. Every branch first
 * compares the new checked value with a boolean cell shared with the caller, so a callback that
 * repeats the current value does nothing. On a real change it flips that cell, updates the
 * optional status label, stores the choice, and pushes it into the live player: the track
 * selector, the frame-rate helper, or a stream-info refresh. Only the auto-resolution branch
 * rebuilds the player.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import app.util.SettingsStore;
import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Built once per switch with a fixed action code, so one class serves several rows of the options
 * panel.
 */
public final class AdvancedOptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final VideoPlayerActivity_TV activity;
    /**
     * Only index 0 is read or written; it holds the last applied state of this option, and the
     * caller owns the array.
     */
    public final boolean[] stateFlags;
    /**
     * May be null; every branch checks it before setting text.
     */
    public final TextView statusLabel;


    public AdvancedOptionToggleListener(VideoPlayerActivity_TV videoPlayerActivity_TV, boolean[] stateFlags, TextView textView, int action) {
        this.action = action;
        this.activity = videoPlayerActivity_TV;
        this.stateFlags = stateFlags;
        this.statusLabel = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Default label text; branches 0 to 2 swap in the active string when checked, and the
        // default branch replaces it with its own pair.
        int stateRes = R.string.advanced_option_state_inactive;
        TextView textView = this.statusLabel;
        boolean[] state = this.stateFlags;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // 0 is tunneling, 1 is native resolution, 2 is auto resolution, and any other value is the
        // HLS/TS stream format toggle.
        switch (this.action) {
            case 0: {
                int retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                videoPlayerActivity_TV.getClass();
                // Skips the callback when the switch reports the value already stored, such as a
                // re-fire after setChecked with the same state.
                if (state[0] != checked) {
                    state[0] = checked;
                    if (textView != null) {
                        textView.setText(videoPlayerActivity_TV.getString(checked ? R.string.advanced_option_state_active : stateRes));
                    }
                    Log.d("VideoPlayerActivity_TV", "AdvancedOptions: tunneling toggled to " + checked);
                    // Saved under the SettingsStore preferences so the choice is there on the next
                    // start.
                    androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((SharedPreferences) SettingsStore.getInstance(videoPlayerActivity_TV).prefs, "audio_tunneling_enabled", checked);
                    DefaultTrackSelector defaultTrackSelector = videoPlayerActivity_TV.trackSelector;
                    if (defaultTrackSelector != null) {
                        // Track selector parameters are immutable, so a copy is rebuilt with only
                        // tunneling changed and set back; every other constraint is kept.
                        DefaultTrackSelector.Parameters.Builder builder = defaultTrackSelector.getParameters().buildUpon();
                        builder.setTunnelingEnabled(checked);
                        videoPlayerActivity_TV.trackSelector.setParameters(builder.build());
                    }
                    // A stream-info refresh only makes sense with a live player; before one exists
                    // the saved flag and selector carry the value.
                    if (videoPlayerActivity_TV.player != null) {
                        videoPlayerActivity_TV.updateStreamInfo("tunneling-toggle");
                    }
                }
                break;
            }
            case 1: {
                int retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                videoPlayerActivity_TV.getClass();
                if (state[0] != checked) {
                    state[0] = checked;
                    if (textView != null) {
                        textView.setText(videoPlayerActivity_TV.getString(checked ? R.string.advanced_option_state_active : stateRes));
                    }
                    ((SharedPreferences) SettingsStore.getInstance(videoPlayerActivity_TV).prefs).edit().putBoolean("native_resolution_enabled", checked).apply();
                    // The helper reads this flag itself, so it must match the saved preference or
                    // the surface logic would use a stale value.
                    videoPlayerActivity_TV.getAutoFramerateHelper().nativeResolutionEnabled = checked;
                    PlayerView playerView = videoPlayerActivity_TV.playerView;
                    if (playerView != null) {
                        View videoSurfaceView = playerView.getVideoSurfaceView();
                        if (videoSurfaceView != null) {
                            // Turning the option off puts the surface layout back, while turning
                            // it on sizes the surface to the current video; with no player the
                            // size passed is null.
                            if (!checked) {
                                videoPlayerActivity_TV.getAutoFramerateHelper().restoreSurfaceLayout(videoSurfaceView);
                                break;
                            } else {
                                videoPlayerActivity_TV.getAutoFramerateHelper().applyVideoSize(videoPlayerActivity_TV.player != null ? videoPlayerActivity_TV.player.getVideoSize() : null);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                int retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                videoPlayerActivity_TV.getClass();
                if (state[0] != checked) {
                    state[0] = checked;
                    if (textView != null) {
                        textView.setText(videoPlayerActivity_TV.getString(checked ? R.string.advanced_option_state_active : stateRes));
                    }
                    ((SharedPreferences) SettingsStore.getInstance(videoPlayerActivity_TV).prefs).edit().putBoolean("auto_resolution_enabled", checked).apply();
                    videoPlayerActivity_TV.getAutoFramerateHelper().autoResolutionEnabled = checked;
                    // Unlike the other options, this one rebuilds the player so the new resolution
                    // setting takes effect.
                    videoPlayerActivity_TV.reinitPlayerAfterDecoderChange();
                }
                break;
            }
            default: {
                int retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                videoPlayerActivity_TV.getClass();
                if (state[0] != checked) {
                    state[0] = checked;
                    if (textView != null) {
                        // This option shows HLS or TS rather than active or inactive: checked
                        // means HLS.
                        if (checked) {
                            stateRes = R.string.advanced_option_state_hls;
                        } else {
                            stateRes = R.string.advanced_option_state_ts;
                        }
                        textView.setText(videoPlayerActivity_TV.getString(stateRes));
                    }
                    Log.d("VideoPlayerActivity_TV", "AdvancedOptions: stream format toggled to ".concat(checked ? "HLS" : "TS"));
                    // Unlike the other options, this value goes to the "IPTVPrefs" file as the
                    // string "hls" or "ts", not as a boolean in SettingsStore.
                    videoPlayerActivity_TV.getSharedPreferences("IPTVPrefs", 0).edit().putString("stream_delivery_format", checked ? "hls" : "ts").apply();
                    if (videoPlayerActivity_TV.player != null) {
                        videoPlayerActivity_TV.updateStreamInfo("stream-format-toggle");
                    }
                }
                break;
            }
        }
    }
}
