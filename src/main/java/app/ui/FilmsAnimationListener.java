/*
 * Reacts to the end of a FilmsActivity panel animation in one of two ways, chosen by mode. Mode 0
 * marks details as visible and schedules a delayed load for the selected index. Any other mode
 * hides the detail panel, clears the search query and the details, and restores focus.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

import android.view.View;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsAnimationListener extends AnimatorListenerAdapter {
    public final int mode;
    public final FilmsActivity activity;

    public FilmsAnimationListener(FilmsActivity filmsActivity, int mode) {
        this.mode = mode;
        this.activity = filmsActivity;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        int mode = this.mode;
        FilmsActivity filmsActivity = this.activity;
        switch (mode) {
            case 0:
                filmsActivity.detailsVisible = true;
                filmsActivity.logFocusState("onPanelShown");
                if (filmsActivity.recyclerView2 != null) {
                    // Only one pending load is kept: the previous task is cancelled before the new
                    // one is stored and posted 200 ms later, so repeated shows inside that window
                    // load only once.
                    DelayedActionRunnable previousTask = filmsActivity.dataLoader;
                    Handler handler = filmsActivity.handler;
                    if (previousTask != null) {
                        handler.removeCallbacks(previousTask);
                    }
                    DelayedActionRunnable task = new DelayedActionRunnable(filmsActivity, filmsActivity.selectedIndex, 1);
                    filmsActivity.dataLoader = task;
                    handler.postDelayed(task, 200L);
                    return;
                }
                return;
            default:
                // The panel is set to GONE only once the animation has ended, so it stays on
                // screen for the whole animation.
                if (filmsActivity.detailPanel != null) filmsActivity.detailPanel.setVisibility(View.GONE);
                filmsActivity.detailsVisible = false;
                filmsActivity.searchQuery = "";
                filmsActivity.clearDetails();
                filmsActivity.restoreFocus();
                return;
        }
    }
}
