package app.ui;

import android.widget.PopupWindow;

import com.albevo.wave_iptv.EpgFragment;

import app.epg.FilmCardBinder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * OnDismissListener shared by several popups: restores focus or runs a callback
 * when a PopupWindow is dismissed.
 */
public final class DismissDispatcher implements PopupWindow.OnDismissListener {

    /**
     * kind decides how target is cast: 0 EpgFragment, 1 EntityList, 2 a Function0 callback, any
     * other value FilmCardBinder. A mismatched pair throws ClassCastException on dismiss.
     */
    public final int kind;
    public final Object target;

    public DismissDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss() {
        switch (kind) {
            case 0: {
                // EpgFragment: re-focus anchor, null refs
                EpgFragment frag = (EpgFragment) target;
                if (frag.popupAnchor != null) {
                    frag.popupAnchor.requestFocus();
                }
                // Both references are cleared only after the focus request, because that request
                // still reads the anchor.
                frag.channelPopup = null;
                frag.popupAnchor = null;
                break;
            }
            case 1: {
                // EntityList: restore focus to the last focused view
                EntityList list = (EntityList) target;
                if (list.lastFocusedView != null) {
                    list.lastFocusedView.requestFocus();
                }
                break;
            }
            case 2: {
                // Invoke the onDismiss callback
                Function0<Unit> onDismiss = (Function0<Unit>) target;
                // For kind 2 a null callback is accepted and dismissing then does nothing.
                if (onDismiss != null) {
                    onDismiss.invoke();
                }
                break;
            }
            default: {
                // FilmCardBinder: restore focus to the last focused view
                FilmCardBinder binder = (FilmCardBinder) target;
                if (binder.lastFocusedView != null) {
                    binder.lastFocusedView.requestFocus();
                }
                break;
            }
        }
    }
}
