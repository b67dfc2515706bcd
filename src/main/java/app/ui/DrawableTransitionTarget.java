/*
 * A Glide target that puts a loaded drawable into an ImageView. When a previous drawable was
 * supplied, it cross-fades from that drawable to the new one over 300 ms. Both kind branches do
 * the same work, and onLoadCleared does nothing, so the view keeps its image when Glide clears the
 * request.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableTransitionTarget extends CustomTarget<Drawable> {

    public final int kind;

    /**
     * First layer of the cross-fade. When it is null, the loaded drawable is set directly with no
     * animation.
     */
    public final Drawable previousDrawable;

    public final ImageView imageView;

    public DrawableTransitionTarget(Drawable drawable, ImageView imageView, int kind) {
        super();
        this.kind = kind;
        this.previousDrawable = drawable;
        this.imageView = imageView;
    }

    private final void onCleared(Drawable drawable) {
    }

    private final void onClearedDefault(Drawable drawable) {
    }

    // Cross-fades from the previous drawable to the loaded one when there is a previous drawable.
    @Override
    public final void onResourceReady(Drawable obj, Transition transition) {
        // Kind 0 and every other kind run identical steps.
        switch (this.kind) {
            case 0:
                Drawable drawable = (Drawable) obj;
                ImageView imageView = this.imageView;
                Drawable previous = this.previousDrawable;
                if (previous == null) {
                    imageView.setImageDrawable(drawable);
                    return;
                }
                // A TransitionDrawable first shows layer 0, the previous image.
                // startTransition(300) then fades layer 1, the loaded image, in over 300 ms.
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, drawable});
                imageView.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(300);
                return;
            default:
                Drawable loaded = (Drawable) obj;
                ImageView targetView = this.imageView;
                Drawable previousDefault = this.previousDrawable;
                if (previousDefault == null) {
                    targetView.setImageDrawable(loaded);
                    return;
                }
                TransitionDrawable transitionDrawableDefault = new TransitionDrawable(new Drawable[]{previousDefault, loaded});
                targetView.setImageDrawable(transitionDrawableDefault);
                transitionDrawableDefault.startTransition(300);
                return;
        }
    }

    /**
     * The body only reads kind, so the ImageView keeps whatever drawable it last showed.
     */
    @Override
    public final void onLoadCleared(Drawable drawable) {
        int kind = this.kind;
    }
}
