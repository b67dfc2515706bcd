/*
 * Runs one small UI step on a SerieDetailsActivity, chosen by action. The steps are starting the
 * postponed transition, revealing views and the backdrop, scrolling the episode list into view, or
 * showing one of two error toasts. Unknown codes do nothing.
 */
package app.ui;

import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.SerieDetailsActivity;

public final class SerieDetailsTask implements Runnable {
    public final int action;
    public final SerieDetailsActivity activity;

    public SerieDetailsTask(SerieDetailsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SerieDetailsActivity activity = this.activity;
        switch (action) {
            case 0:
                if (!activity.transitionStarted) {
                    activity.startPostponedTransitionOnce();
                } return;
            case 1:
                if (activity.tmdbAvailable && !activity.isFinishing() && !activity.isDestroyed()) {
                    // Cleared before use, so a repeated post of action 1 shows the views only
                    // once.
                    activity.tmdbAvailable = false;
                    activity.showAllViews();
                    // An empty URL or the literal "[]" is treated as no backdrop.
                    if (!TextUtils.isEmpty(activity.backdropUrl) && !"[]".equals(activity.backdropUrl)) {
                        activity.loadBackdropImage(activity.backdropUrl);
                    }
                } return;
            case 2:
                // Faire défiler la vue pour rendre la liste des épisodes entièrement visible
                Rect rect = new Rect();
                activity.episodesRecyclerView.getDrawingRect(rect);
                // Converts the list's bounds into scroll view coordinates, so its top and bottom
                // can be compared with the visible height.
                activity.detailsScrollView.offsetDescendantRectToMyCoords(activity.episodesRecyclerView, rect);
                int offset = 0;
                int scrollViewHeight = activity.detailsScrollView.getHeight();
                // With height 800, a bottom of 950 scrolls down 150, and a top of -40 scrolls up
                // 40. When the list overflows both ends, the bottom case is taken.
                if (rect.bottom > scrollViewHeight) {
                    offset = rect.bottom - scrollViewHeight;
                } else if (rect.top < 0) {
                    offset = rect.top;
                }
                if (offset != 0) {
                    activity.detailsScrollView.smoothScrollBy(0, offset);
                } return;
            case 3:
                Toast.makeText(activity, activity.getString(R.string.error_series_details_load), Toast.LENGTH_SHORT).show(); return;
            case 4:
                Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_erreur_chargement_asynchrone),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            default:
                return;
        }
    }
}
