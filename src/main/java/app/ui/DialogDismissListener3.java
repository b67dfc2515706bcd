package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** A player dialog closed: the video is shown undimmed again and the controls timer restarts. */
public final class DialogDismissListener3 implements DialogInterface.OnDismissListener {
    public final VideoPlayerActivity activity;
    public final int kind;

    public DialogDismissListener3(VideoPlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.disableOverlay();
        activity.resetControlsTimeout();
    }
}
