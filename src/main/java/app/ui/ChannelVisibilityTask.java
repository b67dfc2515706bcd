package app.ui;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Kind 7: a channel move was stored; the moved row is put down and the help text reset.
 */
public final class ChannelVisibilityTask implements Runnable {
    public final ChannelVisibilityListFragment fragment;
    public final int kind;

    public ChannelVisibilityTask(ChannelVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) {
            fragment.stopReordering(false);
        }
    }
}
