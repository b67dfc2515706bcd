/*
 * Runs one of three follow-ups for the favourites panel, chosen by mode. Mode 0 runs after the
 * list changes: it moves focus to the row after the given position, clamped to the new count, and
 * if that row is off screen it scrolls and reposts itself in mode 2. Mode 1 shows an error toast
 * and calls updateProgress with the position, but only while the activity is alive. Any other mode
 * focuses the row at the position if its view exists.
 */
package app.ui;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class FocusOrErrorRunnable implements Runnable {
    public final int mode;
    public final FavoritesPanelManager owner;
    public final int position;

    public FocusOrErrorRunnable(FavoritesPanelManager owner, int position, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void run() {
        FavoritesPanelManager fm;
        switch (this.mode) {
            case 0:
                fm = this.owner;
                // Nothing happens once the activity is finishing or destroyed, or when the list
                // has no layout manager.
                if (!fm.activity.isFinishing() && !fm.activity.isDestroyed() && fm.recyclerView.getLayoutManager() != null) {
                    int newFavCount = fm.adapter.getItemCount();
                    int formerPlayingPosition = this.position;
                    
                    int nextPlayingPosition = -1;
                    // For example, a former position of 3 with 4 favourites gives 4, which is
                    // clamped to 3. A former position of -1 gives 0, and 0 favourites gives -1, so
                    // nothing is focused.
                    if (newFavCount == 0) {
                        // No more favorites -> keep -1
                    } else if (formerPlayingPosition != -1) {
                        nextPlayingPosition = formerPlayingPosition + 1;
                        if (nextPlayingPosition >= newFavCount) {
                            nextPlayingPosition = newFavCount - 1;
                        }
                        // A former position below -1 also ends here. For example, -5 becomes -4
                        // and is then raised to 0.
                        nextPlayingPosition = Math.max(0, nextPlayingPosition);
                    } else {
                        nextPlayingPosition = 0;
                    }

                    if (nextPlayingPosition != -1) {
                        View targetView = fm.recyclerView.getLayoutManager().findViewByPosition(nextPlayingPosition);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            // When the row is off screen, the lookup is retried in a later message
                            // after the scroll. If the row is still absent then, no focus moves.
                            fm.recyclerView.scrollToPosition(nextPlayingPosition);
                            fm.recyclerView.post(new FocusOrErrorRunnable(fm, nextPlayingPosition, 2));
                        }
                    }
                }
                break;
            case 1:
                fm = this.owner;
                VideoPlayerActivity_TV activity = fm.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.toast_erreur_lors_de_la, activity, 0);
                    fm.updateProgress(this.position);
                }
                break;
            default:
                fm = this.owner;
                View targetView = fm.recyclerView.getLayoutManager().findViewByPosition(this.position);
                if (targetView != null) {
                    targetView.requestFocus();
                }
                break;
        }
    }
}
