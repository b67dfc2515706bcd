package app.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.albevo.wave_iptv.FilmDetailsActivity;

/** Écouteur de chargement du logo TMDB sur la page détail. */
public final class LogoLoadListener implements m5.g_2 {
    public final FilmDetailsActivity activity;
    public final String logoUrl;

    public LogoLoadListener(FilmDetailsActivity activity, String logoUrl) {
        this.activity = activity;
        this.logoUrl = logoUrl;
    }

    /**
     * On load failure, the logo is cleared and the text title takes its place. The method returns
     * false.
     */
    @Override
    public final boolean b(x4.s_2 e, Object model, n5.g_2 target) {
        Log.w("FilmDetailsActivity", "[TMDB] Glide: échec chargement logo titre url=" + logoUrl, e);
        FilmDetailsActivity activity0 = activity;
        activity0.titleLogoImage.setImageDrawable(null);
        FilmDetailsActivity.setLogoOrTitleVisible(activity0, false);
        return false;
    }

    @Override
    public final void h(Object resource, Object model, n5.g_2 target, v4.a_2 dataSource) {
        Drawable resource2 = (Drawable) resource;
        FilmDetailsActivity.setLogoOrTitleVisible(activity, true);
    }
}
