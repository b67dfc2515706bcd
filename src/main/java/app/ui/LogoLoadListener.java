/*
 * Glide listener with two modes chosen by the constructor: a detail-page title logo (activity and
 * logoUrl set) or a plain ImageView (activity null). On failure, detail mode clears the logo and
 * calls setLogoOrTitleVisible with false; on success it calls it with true. ImageView mode hides
 * the view on failure and shows it on success. Both callbacks return false, so Glide still
 * delivers the result to its target.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** Écouteur de chargement du logo TMDB sur la page détail. */
public final class LogoLoadListener implements RequestListener<Drawable> {
    public final FilmDetailsActivity activity;
    public final String logoUrl;

    public LogoLoadListener(FilmDetailsActivity activity, String logoUrl) {
        this.activity = activity;
        this.logoUrl = logoUrl;
        this.imageView = null;
    }

    /** A channel logo of the live guide (kind 0): the view shows only a logo that loaded. */
    public final ImageView imageView;

    /**
     * The kind argument is not stored or read.
     */
    public LogoLoadListener(ImageView imageView, int kind) {
        this.activity = null;
        this.logoUrl = null;
        this.imageView = imageView;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A null activity means ImageView mode, so the detail-page handling below is skipped.
        if (activity == null) {
            if (imageView != null) imageView.setVisibility(View.GONE);
            return false;
        }
        Log.w("FilmDetailsActivity", "[TMDB] Glide: échec chargement logo titre url=" + logoUrl, e);
        FilmDetailsActivity activity0 = activity;
        activity0.titleLogoImage.setImageDrawable(null);
        FilmDetailsActivity.setLogoOrTitleVisible(activity0, false);
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (activity == null) {
            if (imageView != null) imageView.setVisibility(View.VISIBLE);
            return false;
        }
        FilmDetailsActivity.setLogoOrTitleVisible(activity, true);
        return false;
    }
}
