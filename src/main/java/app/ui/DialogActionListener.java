package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The OK button of the live player's audio passthrough dialog (kind 11): a changed switch is saved
 * and the player is rebuilt with the new audio output; the dialog closes either way.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final VideoPlayerActivity_TV activity;
    public final CompoundButton passthroughSwitch;
    public final Dialog dialog;
    public final int kind;

    public DialogActionListener(VideoPlayerActivity_TV activity, CompoundButton passthroughSwitch, Dialog dialog, int kind) {
        this.activity = activity;
        this.passthroughSwitch = passthroughSwitch;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = passthroughSwitch.isChecked();
        if (enabled != activity.audioPassthroughEnabled) {
            activity.audioPassthroughEnabled = enabled;
            app.util.SettingsStore.getInstance(activity).setPassthroughEnabled(enabled);
            activity.reinitPlayerAfterPassthroughChange();
        }
        dialog.dismiss();
    }
}
