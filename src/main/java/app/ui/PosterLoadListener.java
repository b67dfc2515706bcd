/*
 * Lets the series screen start its postponed enter transition whether an image arrives or not, so
 * a failed download cannot leave the screen waiting. Both callbacks call
 * startPostponedTransitionOnce; only a failed backdrop also gets the default image.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import com.albevo.wave_iptv.SerieDetailsActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.oscar.flix.R;

/**
 * Series screen images: 0 the backdrop (the default image on failure), 2 the poster. Either way
 * the postponed enter transition starts.
 */
public final class PosterLoadListener implements RequestListener<Drawable> {
    public final SerieDetailsActivity activity;
    public final int kind;

    public PosterLoadListener(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        activity.startPostponedTransitionOnce();
        // The swap is posted to the view, so it runs after this callback returns. A failed poster
        // (kind 2) only releases the transition.
        if (kind == 0 && activity.backdropView != null) {
            activity.backdropView.post(() -> activity.backdropView.setImageResource(R.drawable.default_image));
        }
        // Returning false lets Glide go on with its usual failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        activity.startPostponedTransitionOnce();
        // Returning false lets Glide set the image on the target itself.
        return false;
    }
}
