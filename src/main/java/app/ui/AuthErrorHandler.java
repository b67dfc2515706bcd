package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.function.Function;

/**
 * Error handler: kind 5 is the series screen's episode and progress load (the Start/Resume button
 * then comes from the database alone), kind 7 the player's re-login (error message, then close).
 */
public final class AuthErrorHandler implements Function<Throwable, Void> {
    public final Object target;
    public final int kind;

    public AuthErrorHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Void apply(Throwable error) {
        if (kind == 5) {
            SerieDetailsActivity activity = (SerieDetailsActivity) target;
            Log.e("SerieDetailsActivity", "Chargement des épisodes et de la progression impossible", error);
            activity.runOnUiThread(activity::setupStartResumeButtonFast);
        } else {
            VideoPlayerActivity activity = (VideoPlayerActivity) target;
            Log.e("VideoPlayerActivity", "Réauthentification impossible", error);
            activity.runOnUiThread(new ActivityAction(activity, 24));
        }
        return null;
    }
}
