package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.PlaylistSettingsFragment;

/**
 * Cancel of the per-playlist schedule dialog: the switches go back to what they showed before
 * (multi as it was, global on otherwise) and the global schedule follows.
 */
public final class AutoUpdateCancelListener implements DialogInterface.OnClickListener {
    public final PlaylistSettingsFragment fragment;
    public final boolean wasMultiChecked;

    public AutoUpdateCancelListener(PlaylistSettingsFragment fragment, boolean wasMultiChecked) {
        this.fragment = fragment;
        this.wasMultiChecked = wasMultiChecked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlaylistSettingsFragment fragment = this.fragment;
        boolean multi = wasMultiChecked && fragment.hasScheduledPlaylists();
        fragment.updatingSwitches = true;
        if (fragment.multiUpdateSwitch != null) fragment.multiUpdateSwitch.setChecked(multi);
        if (fragment.globalUpdateSwitch != null) fragment.globalUpdateSwitch.setChecked(!multi);
        fragment.updatingSwitches = false;
        fragment.updateAutoUpdateViews(!multi, multi);
        if (!multi) fragment.setGlobalUpdateEnabled(true);
        dialog.dismiss();
    }
}
