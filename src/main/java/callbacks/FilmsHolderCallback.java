package callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * End of a films screen animation. Kind 1 ends the menu labels' fade: the labels are hidden (or
 * left shown when visible is true) and onEnd runs. Kind 2 ends the details panel collapse: the
 * menu animation is allowed again and the pending action runs. Kind 3 ends the details pulse:
 * the panel leaves its hardware layer.
 */
public final class FilmsHolderCallback extends AnimatorListenerAdapter {
    public final FilmsActivity activity;
    public final TextView[] labels;
    public final View view;
    public final Runnable onEnd;
    public final boolean visible;
    public final int kind;

    public FilmsHolderCallback(FilmsActivity activity, Runnable onEnd, int kind) {
        this(activity, null, null, onEnd, false, kind);
    }

    public FilmsHolderCallback(FilmsActivity activity, View view, int kind) {
        this(activity, null, view, null, false, kind);
    }

    public FilmsHolderCallback(TextView[] labels, Runnable onEnd, boolean visible, int kind) {
        this(null, labels, null, onEnd, visible, kind);
    }

    private FilmsHolderCallback(FilmsActivity activity, TextView[] labels, View view, Runnable onEnd, boolean visible, int kind) {
        this.activity = activity;
        this.labels = labels;
        this.view = view;
        this.onEnd = onEnd;
        this.visible = visible;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 1:
                if (labels != null) {
                    for (TextView label : labels) {
                        if (label != null) {
                            label.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (view != null) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                break;
            default:
                if (activity != null) {
                    activity.disableStaticMenuAnimation = false;
                }
                break;
        }
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
