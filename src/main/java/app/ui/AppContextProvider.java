/*
 * Gives static access to the application Context through MyApplication's instance reference,
 * failing fast instead of returning null.
 */
package app.ui;

import android.content.Context;

import com.albevo.wave_iptv.MyApplication;

public final class AppContextProvider {
    /**
     * Retourne le contexte global de l'application.
     */
    public static Context getAppContext() {
        Context context = MyApplication.instanceRef;
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext != null) {
            return appContext;
        }
        // Reached when the instance reference is unset or yields no application context.
        throw new IllegalStateException("MyApplication instance not initialised");
    }
}
