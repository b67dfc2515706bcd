package overlay;

import android.app.Dialog;

import java.lang.ref.WeakReference;

/** The one overlay dialog shown above a screen, if any; back on the films screen closes it first. */
public final class OverlayManager {
    private static WeakReference<Dialog> current = new WeakReference<>(null);

    private OverlayManager() {
    }

    public static boolean isShowing() {
        Dialog dialog = current.get();
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss() {
        Dialog dialog = current.get();
        if (dialog != null) {
            dialog.dismiss();
        }
        current = new WeakReference<>(null);
    }
}
