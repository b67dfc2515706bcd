/*
 * Applies the passthrough dialog's choice when OK is pressed. The switch state is always saved.
 * The activity's flags are updated, and playback of the current URL is restarted from its
 * position, only when the choice differs from the current setting.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * OK of the passthrough dialog: stores the choice ("audio_passthrough" in IPTVPrefs) and, when it
 * changed, rebuilds the player at the same position so the audio output follows it.
 */
public final class PassthroughApplyListener implements View.OnClickListener {
    public final VideoPlayerActivity activity;
    public final Switch passthroughSwitch;
    public final Dialog dialog;
    public final int kind;

    public PassthroughApplyListener(VideoPlayerActivity activity, Switch passthroughSwitch, Dialog dialog, int kind) {
        this.activity = activity;
        this.passthroughSwitch = passthroughSwitch;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        VideoPlayerActivity act = activity;
        boolean enabled = passthroughSwitch.isChecked();
        // Mode 0 is MODE_PRIVATE. apply writes the preference asynchronously.
        act.getSharedPreferences("IPTVPrefs", 0).edit().putBoolean("audio_passthrough", enabled).apply();
        if (enabled != act.audioPassthroughEnabled) {
            act.audioPassthroughEnabled = enabled;
            // fallbackInProgress takes the same value as the new passthrough setting.
            act.fallbackInProgress = enabled;
            // Without a player or a URL, nothing is rebuilt and the new setting is only stored.
            if (act.player != null && act.currentUrl != null) {
                // The position is read before release and kept in resumePositionMs. The player is
                // then released and cleared before playUrl is called with the same URL.
                act.resumePositionMs = act.player.getCurrentPosition();
                act.player.release();
                act.player = null;
                act.playUrl(act.currentUrl);
            }
        }
        // The dialog closes in every case, whether the setting changed or not.
        dialog.dismiss();
    }
}
