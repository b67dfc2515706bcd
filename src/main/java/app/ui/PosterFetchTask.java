package app.ui;

import android.graphics.drawable.Drawable;

import com.albevo.wave_iptv.LoadingActivity;
import com.bumptech.glide.Glide;

import java.util.function.Supplier;

/**
 * Fetches an image of the series into Glide's cache before its details open (kind 3 the backdrop,
 * 0 the poster); null when it could not be fetched.
 */
public final class PosterFetchTask implements Supplier<Drawable> {
    public final LoadingActivity activity;
    public final String url;
    public final int kind;

    public PosterFetchTask(LoadingActivity activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public Drawable get() {
        try {
            return Glide.with(activity.getApplicationContext()).load(url).submit().get();
        } catch (Exception e) {
            return null;
        }
    }
}
