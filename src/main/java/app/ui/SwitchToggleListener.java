/*
 * Click listener that flips the checked state of the given Switch on each click.
 */
package app.ui;

import android.view.View;
import android.widget.Switch;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class SwitchToggleListener implements View.OnClickListener {
    public final int action;
    public final Switch toggleSwitch;

    /**
     * The int is stored as action, but every case, including default, runs the same toggle, so all
     * values behave alike.
     */
    public SwitchToggleListener(Switch toggleSwitch, int i) {
        this.action = i;
        this.toggleSwitch = toggleSwitch;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is ignored; only the stored switch changes, so this listener can be set
        // on a view other than the switch itself.
        Switch toggleSwitch = this.toggleSwitch;
        switch (this.action) {
            case 0: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                // toggle calls setChecked with the opposite state, so any checked-change listener
                // on the switch fires as for a direct change.
                toggleSwitch.toggle();
                break;
            }
            case 1: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 2: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 3: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 4: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 5: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 6: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 7: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            case 8: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
            default: {
                int delay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                toggleSwitch.toggle();
                break;
            }
        }
    }
}
