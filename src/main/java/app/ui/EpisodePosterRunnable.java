package app.ui;

import android.widget.ImageView;

import app.cache.CacheStrategy;
import app.effect.BitmapTransformation;
import app.image.ImageRequestOptions;

import com.bumptech.glide.c_2;
import com.bumptech.glide.p_2;
import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Two-step poster load. Any action other than 0 treats value as a serie id, looks up the cover URL
 * and posts action 0 to the handler. Action 0 treats value as an image URL and loads it into the
 * ImageView.
 */
public final class EpisodePosterRunnable implements Runnable {
    public final int action;
    public final VideoPlayerActivity activity;
    public final String value;
    public final ImageView imageView;

    public EpisodePosterRunnable(VideoPlayerActivity videoPlayerActivity, String str, ImageView imageView, int i) {
        this.action = i;
        this.activity = videoPlayerActivity;
        this.value = str;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        ImageView imageView = this.imageView;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        String str = this.value;
        switch (this.action) {
            case 0: {
                String[] labels = VideoPlayerActivity.TRACK_LABELS;
                // A null or empty URL leaves the ImageView unchanged, so it keeps whatever it
                // showed before.
                if (str != null && !str.isEmpty()) {
                    p_2 request = (p_2) ((p_2) ((p_2) c_2.d(videoPlayerActivity.getApplicationContext()).l(str).d(CacheStrategy.DEFAULT)).f(R.drawable.placeholder_episode)).n(R.drawable.placeholder_episode);
                    ImageRequestOptions imageRequestOptions = new ImageRequestOptions();
                    imageRequestOptions.transformation = new BitmapTransformation(300);
                    request.N(imageRequestOptions).I(imageView);
                }
                break;
            }
            default: {
                String[] labels = VideoPlayerActivity.TRACK_LABELS;
                try {
                    // A missing serie posts a null URL, which action 0 ignores. Any exception is
                    // swallowed, and then nothing is posted at all.
                    SerieEntity serie = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext()).serieDao().findById(str);
                    videoPlayerActivity.handler.post(new EpisodePosterRunnable(videoPlayerActivity, serie != null ? serie.coverUrl : null, imageView, 0));
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
