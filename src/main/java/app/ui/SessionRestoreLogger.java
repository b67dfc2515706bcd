/*
 * Logs how an automatic session restore ended; it only writes to the log and changes nothing else.
 */
package app.ui;

import android.util.Log;

import app.session.LoginResult;

import java.util.function.Consumer;

public final class SessionRestoreLogger implements Consumer {
    @Override
    public final void accept(Object obj) {
        LoginResult result = (LoginResult) obj;
        // Three outcomes: restored logs at info; nothing stored for either login or session logs
        // one warning; stored data that gave no valid session logs another.
        if (result.restored) {
            Log.i("PlaylistSettings", "Session restaurée automatiquement après crash/process death.");
        } else if (!result.hasStoredLogin && !result.hasStoredSession) {
            Log.w("PlaylistSettings", "Impossible de restaurer une session: aucune donnée locale disponible.");
        } else {
            Log.w("PlaylistSettings", "Tentative de récupération de session effectuée mais aucune session valide trouvée.");
        }
    }
}
