package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * Focus steps of the films screen's integrated menu, chosen by kind: 10 and 14 (menu closed with
 * left or back) give focus to the menu entry of the content type, 13 keeps focus in the grid once
 * it is restored, 27 focuses the first group of the menu list.
 */
public final class ActivityRunnable implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public ActivityRunnable(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13:
                activity.ensureListFocus();
                break;
            case 27: {
                if (activity.recyclerView != null && activity.recyclerView.getLayoutManager() != null) {
                    View first = activity.recyclerView.getLayoutManager().findViewByPosition(0);
                    if (first != null) {
                        first.requestFocus();
                    }
                }
                break;
            }
            default: {
                View icon = activity.findContentMenuIcon();
                if (icon != null) {
                    icon.requestFocus();
                }
                break;
            }
        }
    }
}
