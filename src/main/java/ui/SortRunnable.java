package ui;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Kind 0, on the list's executor: stores the order the channels now have and announces it on the
 * main thread. After an alphabetical sort (moved = false) nothing else follows; after a move
 * (moved = true) the given Runnable ends the move on the main thread.
 */
public final class SortRunnable implements Runnable {
    public final ChannelVisibilityListFragment fragment;
    public final boolean moved;
    public final Object extra;
    public final int kind;

    public SortRunnable(ChannelVisibilityListFragment fragment, boolean moved, Object extra, int kind) {
        this.fragment = fragment;
        this.moved = moved;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChannelVisibilityListFragment f = fragment;
        f.saveChannelOrder();
        if (f.isAdded() && f.getActivity() != null) {
            f.getActivity().runOnUiThread(() -> {
                if (moved && extra instanceof Runnable) {
                    ((Runnable) extra).run();
                }
                f.updateButtonVisibility();
                f.notifyMetadataChanged();
            });
        }
    }
}
