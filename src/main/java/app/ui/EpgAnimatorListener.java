/*
 * Reacts to EPG menu animations for an EpgFragment, with kind choosing the behaviour. Kind 1 puts
 * the integrated menu container and the drawer layout on hardware layers when its animation
 * starts. When kind 0 ends, it drops those layers, hides the container and clears the fragment's
 * drawerSyncPending and dateSet flags. When any other kind ends, the integrated menu is reopened.
 * No kind acts on cancel or repeat.
 */
package app.ui;

import android.animation.Animator;
import android.util.Log;

import android.view.View;
import com.albevo.wave_iptv.EpgFragment;

public final class EpgAnimatorListener implements Animator.AnimatorListener {
    public final int kind;
    public final EpgFragment fragment;

    public EpgAnimatorListener(int kind, EpgFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    private final void ignoreHideCancel(Animator animator) {
    }

    private final void ignoreHideRepeat(Animator animator) {
    }

    private final void ignoreHideStart(Animator animator) {
    }

    private final void ignoreRevealCancel(Animator animator) {
    }

    private final void ignoreRevealRepeat(Animator animator) {
    }

    private final void ignoreRevealEnd(Animator animator) {
    }

    private final void ignoreReopenCancel(Animator animator) {
    }

    private final void ignoreReopenRepeat(Animator animator) {
    }

    private final void ignoreReopenStart(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        int i = this.kind;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        EpgFragment epgFragment = this.fragment;
        switch (this.kind) {
            case 0:
                try {
                    if (epgFragment.integratedMenuContainer != null) {
                        // Layer type 0 (none) releases the hardware layer set when the reveal
                        // starts.
                        epgFragment.integratedMenuContainer.setLayerType(0, null);
                    }
                    // If anything in this block throws, the catch clears dateSet but leaves
                    // drawerSyncPending unchanged.
                    epgFragment.getDrawerLayout().setLayerType(0, null);
                    if (epgFragment.integratedMenuContainer != null) {
                        epgFragment.integratedMenuContainer.setVisibility(View.GONE);
                    }
                    epgFragment.drawerSyncPending = false;
                    epgFragment.dateSet = false;
                    return;
                } catch (Exception e) {
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de la fin de l'animation coordonn\u00e9e", e);
                    epgFragment.dateSet = false;
                    return;
                }
            case 1:
                return;
            default:
                // The menu is reopened only while the fragment is still added and not detached and
                // no drawer sync is pending, so an animation that finishes after the fragment has
                // left does nothing.
                if (epgFragment.isAdded() && !epgFragment.isDetached() && !epgFragment.drawerSyncPending) {
                    epgFragment.showIntegratedMenu(true);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        int i = this.kind;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        switch (this.kind) {
            case 1:
                EpgFragment epgFragment = this.fragment;
                try {
                    if (epgFragment.integratedMenuContainer != null) {
                        // Layer type 2 is a hardware layer and stays on for the length of the
                        // animation. The kind-0 end handler sets it back to 0.
                        epgFragment.integratedMenuContainer.setLayerType(2, null);
                    }
                    epgFragment.getDrawerLayout().setLayerType(2, null);
                    return;
                } catch (Exception e) {
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du d\u00e9marrage de l'animation coordonn\u00e9e", e);
                    return;
                }
            case 0:
                return;
            default:
        }
    }
}
