package app.connection;

import android.util.Log;
import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

import app.customgroups.DismissDialogListener;
import app.customgroups.MultiActionClickListener;
import androidx.appcompat.app.AlertDialog;

/**
 * Runnable for view-state changes of the connection menu, selected by an integer discriminator.
 *
 * <ul>
 *   <li>type 0 — hide the primary form panel and return to the menu</li>
 *   <li>type 1 — hide the secondary form panel and return to the menu</li>
 *   <li>type 2 — stop the QR listener, show the timeout status and dialog</li>
 *   <li>type 3 — hide menu and primary panel, fade in the secondary panel</li>
 *   <li>other — hide menu and secondary panel, fade in the primary panel</li>
 * </ul>
 */
public final class ConnectionStateRunnable implements Runnable {
    public final ConnectionMenuSlideFragment f;
    public final int type;

    public ConnectionStateRunnable(ConnectionMenuSlideFragment fragment, int type) {
        f = fragment;
        this.type = type;
    }

    @Override
    public void run() {
        // Any type other than 0 to 3 falls into default and shows the primary panel, so an unknown
        // discriminator opens the primary form instead of doing nothing.
        switch (type) {
            case 0:
                f.primaryFormPanel.setVisibility(View.GONE);
                f.showMenu();
                break;
            case 1:
                f.secondaryFormPanel.setVisibility(View.GONE);
                f.showMenu();
                break;
            case 2: // QR code timeout
                Log.w("ConnectionMenuSlideFragment", "QR Code timeout - stopping listener");
                // The listener is stopped before any view or context check, so a timeout always
                // ends listening even when the UI can no longer be updated.
                f.stopQrListener();
                if (f.qrStatusText != null) {
                    f.qrStatusText.setText(R.string.qr_status_timeout);
                }
                // getContext() is null once the fragment is detached; the dialog is skipped then.
                if (f.getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(f.getContext());
                    builder.setTitle(R.string.qr_timeout_dialog_title);
                    builder.setMessage(R.string.qr_timeout_dialog_message);
                    // setCancelable(false) leaves the two buttons as the only way out of the
                    // dialog.
                    builder.setPositiveButton(R.string.btn_corriger, new MultiActionClickListener(f, 7))
                            .setNegativeButton(R.string.btn_annuler, new DismissDialogListener(3)).setCancelable(false).show();
                }
                break;
            case 3: // show the secondary panel
                // The menu and the other panel are hidden first, so only one of the three stays
                // visible.
                f.menuContainer.setVisibility(View.GONE);
                f.primaryFormPanel.setVisibility(View.GONE);
                f.secondaryFormPanel.setVisibility(View.VISIBLE);
                // Alpha is reset to 0 before the 300 ms fade, so the fade always starts from fully
                // transparent, even if an earlier fade was cut short.
                f.secondaryFormPanel.setAlpha(0f);
                f.secondaryFormPanel.animate().alpha(1f).setDuration(300).start();
                break;
            default: // show the primary panel
                f.menuContainer.setVisibility(View.GONE);
                f.secondaryFormPanel.setVisibility(View.GONE);
                f.primaryFormPanel.setVisibility(View.VISIBLE);
                f.primaryFormPanel.setAlpha(0f);
                f.primaryFormPanel.animate().alpha(1f).setDuration(300).start();
                break;
        }
    }
}
