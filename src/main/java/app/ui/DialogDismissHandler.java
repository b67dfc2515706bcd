package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The live player's aspect-ratio dialog closing (kind 0): a choice confirmed with OK is applied to
 * the video; closing it otherwise keeps the ratio shown.
 */
public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final VideoPlayerActivity_TV activity;
    public final boolean[] confirmed;
    public final int kind;

    public DialogDismissHandler(VideoPlayerActivity_TV activity, boolean[] confirmed, int kind) {
        this.activity = activity;
        this.confirmed = confirmed;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (confirmed[0]) {
            activity.applyAspectRatio(activity.aspectRatioChoice);
        } else {
            activity.aspectRatioChoice = activity.aspectRatioIndex();
        }
    }
}
