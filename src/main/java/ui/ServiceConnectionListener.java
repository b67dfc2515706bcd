/*
 * Binding callback of UpdateService; the target is cast to SettingsActivity, whatever the kind. On
 * connect the activity keeps the service, marks it bound, gives it the current playlist, registers
 * itself as a listener and syncs its update state. On disconnect the activity's references are
 * cleared.
 */
package ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.UpdateService;

import support.UpdateBinder;

/**
 * Connection to UpdateService. Kind 0: SettingsActivity keeps the service, hands it the current
 * playlist's credentials, listens to its progress and brings its screens up to date.
 */
public final class ServiceConnectionListener implements ServiceConnection {
    public final Object target;
    public final int kind;

    public ServiceConnectionListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        SettingsActivity activity = (SettingsActivity) target;
        UpdateService service = ((UpdateBinder) binder).service;
        activity.updateService = service;
        activity.serviceBound = true;
        // Without a current playlist the service keeps whatever API client it already had.
        if (activity.currentPlaylist != null) {
            service.apiClient = activity.currentPlaylist;
        }
        // The contains check stops a repeated connection from adding the activity twice.
        if (!service.listeners.contains(activity)) {
            service.listeners.add(activity);
        }
        activity.syncUpdateState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        SettingsActivity activity = (SettingsActivity) target;
        // The activity stays in the service's listener list; only its own references are cleared.
        activity.updateService = null;
        activity.serviceBound = false;
    }
}
