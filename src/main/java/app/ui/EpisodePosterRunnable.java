/*
 * Shows a series cover in an episode ImageView in two steps that share this class. The default
 * action reads the series by id from the database and posts an action-0 copy carrying the cover
 * URL to the activity's handler. Action 0 then loads that URL with Glide, showing the episode
 * placeholder while loading and on error.
 */
package app.ui;

import android.widget.ImageView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class EpisodePosterRunnable implements Runnable {
    public final int action;
    public final VideoPlayerActivity activity;
    /**
     * Holds the series id as a decimal string for the default action, and the cover URL for action
     * 0.
     */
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
                // A null or empty URL, including the null posted when no series was found, skips
                // loading and leaves the view as it is.
                if (str != null && !str.isEmpty()) {
                    Glide.with(videoPlayerActivity.getApplicationContext()).load(str)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.placeholder_episode).placeholder(R.drawable.placeholder_episode)
                            .transition(DrawableTransitionOptions.withCrossFade(300)).into(imageView);
                }
                break;
            }
            default: {
                String[] labels = VideoPlayerActivity.TRACK_LABELS;
                try {
                    // A non-numeric id makes Integer.parseInt throw; that and any database error
                    // are swallowed by the empty catch, so no image step is posted.
                    SerieEntity serie = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext()).serieDao().findSeriesById(Integer.parseInt(str));
                    // The image load is handed to the activity's handler rather than done here, so
                    // it runs on that handler's thread.
                    videoPlayerActivity.handler.post(new EpisodePosterRunnable(videoPlayerActivity, serie != null ? serie.cover : null, imageView, 0));
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
