/*
 * Every click branches on kind and works on the activity's own fields: kind 0 toggles summary
 * scrolling, kind 1 writes the favourite change on the activity's executor and then updates the
 * flag and button on the UI thread, and any other kind opens the series trailer.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

/** Buttons of the series screen: 0 summary (freeze or resume its scrolling), 1 favourite, 2 trailer. */
public final class ActionClickListener implements View.OnClickListener {
    public final SerieDetailsActivity activity;
    public final int kind;

    public ActionClickListener(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        SerieDetailsActivity act = activity;
        switch (kind) {
            case 0:
                act.summaryScrolling = !act.summaryScrolling;
                if (act.summaryView != null) {
                    // Scrolling just switched on saves the summary's position; switched off, the
                    // summary resumes from where the user scrolled.
                    if (act.summaryScrolling) act.summaryView.saveScrollPosition();
                    else act.summaryView.resumeFromUserScroll();
                }
                break;
            case 1: {
                // With no series loaded the click is ignored.
                if (act.serie == null) return;
                // resumeFocusPending holds the current favourite flag (SerieDetailsConsumer 0).
                final boolean favorite = !act.resumeFocusPending;
                // The id is captured now, so the write still targets the clicked series if the
                // activity's series changes meanwhile.
                final int serieId = act.serie.id;
                act.executor.execute(() -> {
                    try {
                        if (favorite) {
                            act.database.serieFavoriteDao().insert(new SerieFavoriteEntity(act.userId, act.playlistId, serieId));
                        } else {
                            act.database.serieFavoriteDao().delete(serieId, act.userId, act.playlistId);
                        }
                        // The flag and button change only after the write succeeds; a failed write
                        // leaves both as they were, so the next click tries the same change again.
                        act.runOnUiThread(() -> {
                            act.resumeFocusPending = favorite;
                            act.updateFavoriteButton(favorite);
                        });
                    } catch (Exception e) {
                        android.util.Log.e("SerieDetailsActivity", "Mise à jour du favori impossible", e);
                    }
                });
                break;
            }
            default:
                if (act.serie != null) act.openTrailer(act.serie.trailerUrl);
                break;
        }
    }
}
