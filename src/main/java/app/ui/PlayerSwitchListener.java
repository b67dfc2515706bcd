package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.oscar.flix.R;

/**
 * The audio passthrough switch of the live player (kind 1): its status line follows the switch;
 * the setting itself is saved by the dialog's OK button.
 */
public final class PlayerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final VideoPlayerActivity_TV activity;
    public final TextView statusView;
    public final int kind;

    public PlayerSwitchListener(VideoPlayerActivity_TV activity, TextView statusView, int kind) {
        this.activity = activity;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        statusView.setText(activity.getString(checked ? R.string.audio_passthrough_status_enabled : R.string.audio_passthrough_status_disabled));
    }
}
