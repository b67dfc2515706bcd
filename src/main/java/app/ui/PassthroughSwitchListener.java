/*
 * Keeps the passthrough dialog's status text in step with its switch. It shows the enabled or
 * disabled string each time the switch is toggled. Nothing is saved here; saving waits for the
 * dialog's OK.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.oscar.flix.R;

/** Passthrough switch of the player dialog: the status line follows the switch. */
public final class PassthroughSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final VideoPlayerActivity activity;
    public final TextView statusView;
    public final int kind;

    public PassthroughSwitchListener(VideoPlayerActivity activity, TextView statusView, int kind) {
        this.activity = activity;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The text changes only when the switch is toggled, so the status view's starting text has
        // to be set when the dialog is built.
        statusView.setText(activity.getString(checked ? R.string.audio_passthrough_status_enabled : R.string.audio_passthrough_status_disabled));
    }
}
