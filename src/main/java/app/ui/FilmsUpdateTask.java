package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;

/**
 * Shows a list of films and series in the films grid on the main thread. Kind 0 shows a sorted
 * list, kind 1 the favourites just loaded (an empty list shows the "no favourites" message),
 * kind 3 gives focus back to the item chosen before a child screen opened.
 */
public final class FilmsUpdateTask implements Runnable {
    public final FilmsActivity activity;
    public final ArrayList items;
    public final int kind;

    public FilmsUpdateTask(FilmsActivity activity, ArrayList items, int kind) {
        this.activity = activity;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        switch (kind) {
            case 0:
                activity.adapter.updateItems(items);
                activity.updatePositionText(0);
                break;
            case 1:
                activity.pendingItems.clear();
                activity.pendingItems.addAll(items);
                activity.pendingScrollPosition = items.size();
                activity.canLoadMore = false;
                activity.loadInProgress = false;
                if (items.isEmpty()) {
                    activity.adapter.setItems(new ArrayList());
                    activity.showEmptyMessage("Favoris");
                } else {
                    activity.emptyMessageText.setVisibility(View.GONE);
                    activity.recyclerView2.setVisibility(View.VISIBLE);
                    activity.updateList(items, true);
                }
                activity.updatePositionText(0);
                activity.updateClearButton();
                break;
            default:
                activity.restorePendingItemFocus();
                break;
        }
    }
}
