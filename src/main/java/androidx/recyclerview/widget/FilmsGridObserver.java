package androidx.recyclerview.widget;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * Watches the films grid's adapter (kind 2): when its items change, the position label is updated
 * and a pending focus request on the grid is served.
 */
public final class FilmsGridObserver extends RecyclerView.AdapterDataObserver {
    public final FilmsActivity activity;
    public final int kind;

    public FilmsGridObserver(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged() {
        changed();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        changed();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        changed();
    }

    private void changed() {
        activity.updatePositionText(activity.selectedIndex);
        activity.focusGridIfPending();
    }
}
