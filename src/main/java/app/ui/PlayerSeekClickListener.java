/*
 * Handles clicks on the player's audio sync delay controls, picked by action code. Code 0 lowers
 * the delay by 50 ms, code 1 raises it by 50 ms, and any other code resets it to zero. Each branch
 * writes the activity's syncDelayMs, refreshes the given label and passes the new value to the
 * audio effect processor when one is set.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlayerSeekClickListener implements View.OnClickListener {
    public final int action; public final TextView positionView; public final VideoPlayerActivity activity;
    public PlayerSeekClickListener(VideoPlayerActivity activity, TextView view, int action) { this.action = action; this.activity = activity; this.positionView = view; }
    @Override public final void onClick(View view) {
        switch (action) {
            // There is no lower or upper bound here, so three clicks down from 0 give -150 ms.
            case 0: { VideoPlayerActivity activity = this.activity; activity.syncDelayMs -= 50;
                TextView valueView = this.positionView; long delay = activity.syncDelayMs;
                VideoPlayerActivity.setDelayLabel(valueView, delay); profileEffectProcessor effectProcessor = activity.audioEffectProcessor;
                if (effectProcessor != null) effectProcessor.setDelay(activity.syncDelayMs); break; }
            case 1: { VideoPlayerActivity activity = this.activity; activity.syncDelayMs += 50; TextView valueView = this.positionView;
                long delay = activity.syncDelayMs; VideoPlayerActivity.setDelayLabel(valueView, delay); profileEffectProcessor effectProcessor = activity.audioEffectProcessor;
                if (effectProcessor != null) effectProcessor.setDelay(activity.syncDelayMs); break; }
            // The reset gives 0L to the label directly, while the processor reads the field, which
            // by then also holds 0.
            default: { VideoPlayerActivity activity = this.activity; activity.syncDelayMs = 0; VideoPlayerActivity.setDelayLabel(this.positionView, 0L);
                profileEffectProcessor effectProcessor = activity.audioEffectProcessor; if (effectProcessor != null) effectProcessor.setDelay(activity.syncDelayMs); break; }
        }
    } }
