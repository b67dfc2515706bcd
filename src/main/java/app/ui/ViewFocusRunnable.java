package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

/** Gives focus back to a view of the films screen when it returns from a child screen. */
public final class ViewFocusRunnable implements Runnable {
    public final FilmsActivity activity;
    public final View view;
    public final int kind;

    public ViewFocusRunnable(FilmsActivity activity, View view, int kind) {
        this.activity = activity;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (view != null && !activity.isFinishing()) {
            view.requestFocus();
        }
    }
}
