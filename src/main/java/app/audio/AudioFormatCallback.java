package app.audio;

import android.app.Activity;

/**
 * Format helper of the live player (VideoPlayerActivity_TV.hdrModeHelper), created on first use;
 * toggling the strict IDR start clears its pending format listener.
 */
public final class AudioFormatCallback {
    public final Activity activity;
    public Object listener;

    public AudioFormatCallback(Activity activity) {
        this.activity = activity;
    }
}
