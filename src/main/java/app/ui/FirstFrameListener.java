/*
 * Media3 analytics listener bound to a VideoPlayerActivity whose first-frame callback does
 * nothing; every other AnalyticsListener callback keeps its interface default.
 */
package app.ui;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class FirstFrameListener implements AnalyticsListener {

    public final VideoPlayerActivity activity;

    public FirstFrameListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        // Aucune action au rendu de la première image
    }
}
