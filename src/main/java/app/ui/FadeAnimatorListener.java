/*
 * An Animator listener for fading an EpgFragment's integrated menu. The constructor chosen decides
 * whether it acts at the start of the animation (kind 1) or at the end (kind 0). At the start of a
 * showing fade, the menu is made visible and both it and the drawer layout get hardware layers. At
 * the end, kind 0 removes those layers and either hides the menu or, if the fragment is still
 * attached, posts EpgTask2 work. Exceptions are logged, not thrown.
 */
package app.ui;

import android.animation.Animator;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.EpgFragment;

public final class FadeAnimatorListener implements Animator.AnimatorListener {

    // 0: runs on animation end, 1: runs on animation start
    public final int kind;

    /**
     * True when the fade shows the menu and false when it hides it.
     */
    public final boolean globoMarker;
    public final EpgFragment target2;

    /**
     * The two constructors differ only in argument order: fragment first gives kind 0, which acts
     * at the end, and boolean first gives kind 1, which acts at the start.
     */
    public FadeAnimatorListener(EpgFragment epgFragment, boolean visible) {
        this.kind = 0;
        this.target2 = epgFragment;
        this.globoMarker = visible;
    }

    public FadeAnimatorListener(boolean visible, EpgFragment epgFragment) {
        this.kind = 1;
        this.globoMarker = visible;
        this.target2 = epgFragment;
    }

    private final void _boot_onFadeInStart(Animator animator) {
    }

    private final void _boot_onFadeInEnd(Animator animator) {
    }

    private final void _boot_onFadeOutStart(Animator animator) {
    }

    private final void _boot_onFadeOutEnd(Animator animator) {
    }

    private final void _boot_onFadeRepeat(Animator animator) {
    }

    private final void _boot_onFadeCancel(Animator animator) {
    }

    /**
     * An Animator calls onAnimationEnd after a cancel as well, so kind 0's layer cleanup still
     * runs for a cancelled fade.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
        int kind = this.kind;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        View container;
        EpgFragment this_ = this.target2;
        switch (this.kind) {
            case 0:
                try {
                    View integratedMenuContainer = this_.integratedMenuContainer;
                    if (integratedMenuContainer != null) {
                        // Layer type 0 is LAYER_TYPE_NONE, which releases the hardware layer once
                        // the fade is over.
                        integratedMenuContainer.setLayerType(0, null);
                    }
                    this_.getDrawerLayout().setLayerType(0, null);
                    if (!this.globoMarker) {
                        container = this_.integratedMenuContainer;
                        if (container != null) {
                            // The hidden menu takes no layout space.
                            container.setVisibility(View.GONE);
                        }
                    } else {
                        // Work is only posted while the fragment is added and not detached, so
                        // nothing is queued for a fragment that has left the screen.
                        if (this_.isAdded() && !this_.isDetached()) {
                            View view = this_.getView();
                            if (view != null) {
                                view.post(new EpgTask2(0, this_));
                            }
                            Runnable runnable = this_.pendingRunnable;
                            Handler handler = this_.focusHandler2;
                            // Any earlier pending runnable is removed before the new one is stored
                            // and posted. This leaves at most one EpgTask2(2) queued from here on
                            // focusHandler2, 300 ms out.
                            if (runnable != null) {
                                handler.removeCallbacks(runnable);
                            }
                            EpgTask2 epgTask2 = new EpgTask2(2, this_);
                            this_.pendingRunnable = epgTask2;
                            handler.postDelayed(epgTask2, 300L);
                        }
                    }
                    return;
                } catch (Exception e2) {
                    int i = EpgFragment.lastStreamIndex;
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de la fin de l'animation", e2);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        int kind = this.kind;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        EpgFragment this_ = this.target2;
        switch (this.kind) {
            case 0:
                return;
            default:
                // Kind 1 does nothing for a hiding fade; only a showing fade prepares the menu
                // here.
                if (this.globoMarker) {
                    try {
                        View integratedMenuContainer = this_.integratedMenuContainer;
                        if (integratedMenuContainer != null) {
                            // The menu must be visible when the fade starts, or the fade-in would
                            // not be seen.
                            integratedMenuContainer.setVisibility(View.VISIBLE);
                        }
                        View integratedMenuContainer2 = this_.integratedMenuContainer;
                        if (integratedMenuContainer2 != null) {
                            // Layer type 2 is LAYER_TYPE_HARDWARE, which lets the alpha animation
                            // be composited from a cached layer.
                            integratedMenuContainer2.setLayerType(2, null);
                        }
                        this_.getDrawerLayout().setLayerType(2, null);
                    } catch (Exception e2) {
                        int i = EpgFragment.lastStreamIndex;
                        Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du démarrage de l'animation", e2);
                    }
                    return;
                }
                return;
        }
    }
}
