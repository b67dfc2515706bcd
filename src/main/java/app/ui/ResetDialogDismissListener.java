package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * A reset dialog of the channel list closed (mode 0 names, 1 order): focus goes back to the
 * list's buttons.
 */
public final class ResetDialogDismissListener implements DialogInterface.OnDismissListener {
    public final ChannelVisibilityListFragment fragment;
    public final int mode;

    public ResetDialogDismissListener(ChannelVisibilityListFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (fragment.isAdded()) {
            fragment.requestButtonFocus();
        }
    }
}
