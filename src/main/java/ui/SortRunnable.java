package ui;

import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Kind 0, on the list's executor: stores the order the channels now have (after an alphabetical
 * sort or a move) and announces it on the main thread.
 */
public final class SortRunnable implements Runnable {
    public final ChannelVisibilityListFragment fragment;
    public final boolean notifyOnly;
    public final Object extra;
    public final int kind;

    public SortRunnable(ChannelVisibilityListFragment fragment, boolean notifyOnly, Object extra, int kind) {
        this.fragment = fragment;
        this.notifyOnly = notifyOnly;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChannelVisibilityListFragment f = fragment;
        if (!notifyOnly) {
            f.saveChannelOrder();
        }
        if (f.isAdded() && f.getActivity() != null) {
            f.getActivity().runOnUiThread(() -> {
                f.updateButtonVisibility();
                f.notifyMetadataChanged();
            });
        }
    }
}
