package app.ui;

import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.oscar.flix.R;

/** Kind 2: PlaylistManagementActivity's profile was not found; the title names no one. */
public final class UiUpdateRunnable implements Runnable {
    public final PlaylistManagementActivity activity;
    public final int kind;

    public UiUpdateRunnable(PlaylistManagementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.titleView.setText(R.string.manage_playlists_title);
    }
}
