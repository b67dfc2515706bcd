package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PlaylistManagementActivity;

/**
 * Focus step of PlaylistManagementActivity after an add or edit screen closed: tag 4 (a playlist
 * was saved) puts the focus on the first row, tag 0 back on the list.
 */
public final class TaggedRunnable implements Runnable {
    public final PlaylistManagementActivity activity;
    public final int tag;

    public TaggedRunnable(PlaylistManagementActivity activity, int tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void run() {
        RecyclerView list = activity.listView;
        if (tag == 4) {
            list.scrollToPosition(0);
        }
        if (list.getChildCount() > 0) {
            list.getChildAt(0).requestFocus();
        } else {
            list.requestFocus();
        }
    }
}
