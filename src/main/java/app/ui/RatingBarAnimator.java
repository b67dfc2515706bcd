package app.ui;

import android.animation.ObjectAnimator;
import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;

/** Shows the rating row of the film screen, the stars filling up to the rating out of five. */
public final class RatingBarAnimator implements Runnable {
    public final FilmDetailsActivity activity;
    public final float stars;
    public final float rating;
    public final View container;

    public RatingBarAnimator(FilmDetailsActivity activity, float stars, float rating, View container) {
        this.activity = activity;
        this.stars = stars;
        this.rating = rating;
        this.container = container;
    }

    @Override
    public void run() {
        container.setVisibility(View.VISIBLE);
        if (activity.ratingBar == null) return;
        activity.ratingBar.setContentDescription(String.valueOf(rating));
        ObjectAnimator.ofFloat(activity.ratingBar, "rating", 0f, stars).setDuration(600L).start();
    }
}
