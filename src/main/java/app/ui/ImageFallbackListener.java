/*
 * A Glide listener for one episode image: when a load fails it posts a retry with the next
 * candidate that is not null, through the adapter's loadImage, and only when none is left does it
 * set the default background; a successful load is left to Glide.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.oscar.flix.R;

/**
 * An episode image that fails to load is replaced by the next candidate: backdrop, poster, then
 * season image, then the default background.
 */
public final class ImageFallbackListener implements RequestListener<Drawable> {
    public final EpisodeAdapter adapter;
    public final String backdrop;
    public final ImageView imageView;
    public final String poster;
    public final String season;

    public ImageFallbackListener(EpisodeAdapter adapter, String backdrop, ImageView imageView, String poster, String season) {
        this.adapter = adapter;
        this.backdrop = backdrop;
        this.imageView = imageView;
        this.poster = poster;
        this.season = season;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // The retry is posted to the view rather than started inside Glide's failure callback.
        // Each retry passes null where the candidate it now loads stood, so if that retry fails
        // too, its listener moves one step further down the chain.
        imageView.post(() -> {
            if (backdrop != null) adapter.loadImage(imageView, backdrop, null, poster, season);
            else if (poster != null) adapter.loadImage(imageView, poster, null, null, season);
            else if (season != null) adapter.loadImage(imageView, season, null, null, null);
            else imageView.setImageResource(R.drawable.episode_item_background);
        });
        // True marks the failure as handled, so Glide does not put its own error drawable over the
        // fallback.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // False lets Glide set the drawable on the view as usual.
        return false;
    }
}
