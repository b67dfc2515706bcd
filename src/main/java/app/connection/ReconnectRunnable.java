package app.connection;

import android.util.Log;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

/**
 * Runnable for QR listener reconnection on the connection menu.
 *
 * <ul>
 *   <li>type 0 — restart the QR listener</li>
 *   <li>other — show the reconnect attempt count</li>
 * </ul>
 */
public final class ReconnectRunnable implements Runnable {
    public final app.listener.ListenerAdapter owner;
    public final int type;

    public ReconnectRunnable(app.listener.ListenerAdapter owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: { // QR listener retry
                Log.d("ConnectionMenuSlideFragment", "[QR CODE] Executing Firebase retry...");
                // owner.target must be a ConnectionMenuSlideFragment; any other target makes this
                // cast throw.
                ConnectionMenuSlideFragment connFrag = (ConnectionMenuSlideFragment) owner.target;
                // Stopping before starting makes every retry begin from a stopped listener.
                connFrag.stopQrListener();
                connFrag.startQrListener();
                break;
            }
            default: { // reconnect attempt update
                ConnectionMenuSlideFragment connFrag = (ConnectionMenuSlideFragment) owner.target;
                if (connFrag.qrStatusText != null) {
                    // The count is only read here, against a fixed 3, as in "Reconnexion...
                    // (2/3)".
                    connFrag.qrStatusText.setText("Reconnexion... (" + connFrag.reconnectAttempts + "/3)");
                }
                break;
            }
        }
    }
}
