/*
 * Shows a film's details on the films screen only if the category captured at creation is still
 * the active one when the task runs, so a deferred call for a category the user has since left
 * does nothing.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmPlaybackRunnable implements Runnable {
    public final int action;
    public final FilmsActivity activity;
    public final String category;
    public final FilmEntity film;

    /**
     * The string is the category the film was shown under; it is compared with the active category
     * when run executes, not at construction.
     */
    public FilmPlaybackRunnable(FilmsActivity filmsActivity, String str, FilmEntity filmEntity, int i) {
        this.action = i;
        this.activity = filmsActivity;
        this.category = str;
        this.film = filmEntity;
    }

    @Override
    public final void run() {
        String str = this.category;
        FilmEntity filmEntity = this.film;
        FilmsActivity filmsActivity = this.activity;
        // Both action values behave the same: check matchesActiveCategory, then call
        // showFilmDetails.
        switch (this.action) {
            case 0: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                if (filmsActivity.matchesActiveCategory(str)) {
                    filmsActivity.showFilmDetails(filmEntity);
                }
                break;
            }
            default: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                if (filmsActivity.matchesActiveCategory(str)) {
                    filmsActivity.showFilmDetails(filmEntity);
                }
                break;
            }
        }
    }
}
