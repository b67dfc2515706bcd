package app.remote;

import com.oscar.flix.R;

/** Actions a remote key can be given in the live player. */
public enum FocusTarget {
    CONTROLS(R.string.remote_target_controls),
    INFO(R.string.remote_target_info),
    CHANNEL_LIST(R.string.remote_target_channel_list),
    SETTINGS_MENU(R.string.remote_target_settings_menu),
    LAST_CHANNEL(R.string.remote_target_last_channel);

    public final int labelRes;

    FocusTarget(int labelRes) {
        this.labelRes = labelRes;
    }
}
