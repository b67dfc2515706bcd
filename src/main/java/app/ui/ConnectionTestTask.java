/*
 * Runs the connection-test screen's background and error jobs for a ConnectionTestFragment. Action
 * 0 waits on testRunner.runTest().get(), so its thread is blocked until the test ends; it then
 * posts the UI update wrapped in a UiTask through the fragment's mainHandler. If anything throws,
 * it instead posts this class with action 1, which writes error texts into every status view.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ConnectionTestFragment;

import org.json.JSONObject;

/** Tâches Runnable de l'écran de test de connexion, sélectionnées par action dans run(). */
public final class ConnectionTestTask implements Runnable {
    public final int action;
    public final ConnectionTestFragment fragment;

    public ConnectionTestTask(ConnectionTestFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                ConnectionTestFragment fragment2 = fragment;
                // The handler is read before the try so that both the success and failure paths
                // post through it.
                Handler handler = fragment2.mainHandler;
                try {
                    // Wait for result synchronously then update UI
                    JSONObject result = (JSONObject) fragment2.testRunner.runTest().get();
                    // The r_2 runnable carries the fragment, the JSON result and the value 29; it
                    // is wrapped in UiTask rather than posted directly.
                    androidx.activity.r_2 updateUI = new androidx.activity.r_2(fragment2, result, 29);
                    handler.post(new UiTask(fragment2, updateUI, 0));
                } catch (Exception e) {
                    // Any non-zero action reaches the error branch; 1 is used here.
                    ConnectionTestTask connectionTestTask = new ConnectionTestTask(fragment2, 1);
                    handler.post(new UiTask(fragment2, connectionTestTask, 0));
                }
                break;
            }
            default: {
                ConnectionTestFragment fragment3 = fragment;
                // Error state: the progress bar is hidden, the button re-enabled, the results
                // shown, and each status line set to its error text.
                fragment3.progressBar.setVisibility(View.GONE);
                fragment3.testButton.setEnabled(true);
                fragment3.resultsLayout.setVisibility(View.VISIBLE);
                fragment3.statusText.setText(fragment3.getString(R.string.btn_statut_erreur_de_connexion));
                TextView textView = fragment3.networkStatusText;
                Object[] objArr = new Object[1];
                objArr[0] = fragment3.getNetworkType();
                // The network line is a format resource whose single argument is the value of
                // getNetworkType().
                textView.setText(fragment3.getString(R.string.str0d6a, objArr));
                fragment3.serverStatusText.setText(fragment3.getString(R.string.btn_serveur_erreur));
                fragment3.authStatusText.setText(fragment3.getString(R.string.btn_authentification_erreur));
                fragment3.expirationStatusText.setText(fragment3.getString(R.string.btn_date_dexpiration_non_disponible));
                break;
            }
        }
    }
}
