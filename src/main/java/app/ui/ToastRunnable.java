package app.ui;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * Deferred steps of the global search screen: 0 opens the keyboard once the input is shown, 3 starts
 * voice search, 4 moves focus to the results after a submitted search.
 */
public final class ToastRunnable implements Runnable {
    public final GlobalSearchActivity activity;
    public final int kind;

    public ToastRunnable(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        if (kind == 3) {
            activity.launchVoiceSearch();
        } else if (kind == 4) {
            if (activity.resultsRecycler.getVisibility() == android.view.View.VISIBLE && activity.resultsAdapter.getItemCount() > 0) {
                activity.resultsRecycler.requestFocus();
            }
        } else {
            activity.showKeyboard();
        }
    }
}
