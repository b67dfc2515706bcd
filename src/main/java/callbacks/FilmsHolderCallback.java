package callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * End of a films screen animation. Kind 1 ends the menu labels' fade: the labels are hidden (or
 * left shown when visible is true) and onEnd runs. Kind 2 ends the details panel collapse: the
 * menu animation is allowed again and the pending action runs.
 */
public final class FilmsHolderCallback extends AnimatorListenerAdapter {
    public final FilmsActivity activity;
    public final TextView[] labels;
    public final Runnable onEnd;
    public final boolean visible;
    public final int kind;

    public FilmsHolderCallback(FilmsActivity activity, Runnable onEnd, int kind) {
        this(activity, null, onEnd, false, kind);
    }

    public FilmsHolderCallback(TextView[] labels, Runnable onEnd, boolean visible, int kind) {
        this(null, labels, onEnd, visible, kind);
    }

    private FilmsHolderCallback(FilmsActivity activity, TextView[] labels, Runnable onEnd, boolean visible, int kind) {
        this.activity = activity;
        this.labels = labels;
        this.onEnd = onEnd;
        this.visible = visible;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (kind == 1) {
            if (labels != null) {
                for (TextView label : labels) {
                    if (label != null) {
                        label.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } else if (activity != null) {
            activity.disableStaticMenuAnimation = false;
        }
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
