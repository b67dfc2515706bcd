package app.ui;

import android.view.View;

import app.util.PremiumActionListener;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * Opens the watch history on the films screen once the premium gate let it through; the menu
 * entry that asked for it becomes the drawer's return target.
 */
public final class HistoryActionRunnable implements Runnable, PremiumActionListener {
    public final FilmsActivity activity;
    public final View source;
    public final boolean fromKey;
    public final int kind;

    public HistoryActionRunnable(FilmsActivity activity, View source, boolean fromKey, int kind) {
        this.activity = activity;
        this.source = source;
        this.fromKey = fromKey;
        this.kind = kind;
    }

    @Override
    public void onActionClick() {
        run();
    }

    @Override
    public void run() {
        activity.drawerReturnFocusView = source;
        activity.showHistory();
    }
}
