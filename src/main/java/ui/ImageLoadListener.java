/*
 * Glide listener of the detail screens; kind picks the screen and the target object is cast to
 * that screen's activity. Kind 2 starts the film screen's enter transition once the poster loads
 * or fails; any other kind makes the series backdrop visible when it is ready.
 */
package ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Image loads of the detail screens: 1 the series backdrop (shown once ready, placeholder hidden),
 * 2 the film poster (the enter transition starts either way).
 */
public final class ImageLoadListener implements RequestListener<Drawable> {
    public final Object activity;
    public final int kind;

    public ImageLoadListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // For other kinds a failed load does nothing, so the series backdrop stays hidden.
        if (kind == 2) ((FilmDetailsActivity) activity).startEnterTransitionOnce();
        // Returning false lets Glide go on with its normal handling of the failure.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (kind == 2) {
            ((FilmDetailsActivity) activity).startEnterTransitionOnce();
        } else {
            SerieDetailsActivity act = (SerieDetailsActivity) activity;
            if (act.backdropView != null) act.backdropView.setVisibility(View.VISIBLE);
        }
        // Returning false lets Glide still put the image into its target.
        return false;
    }
}
