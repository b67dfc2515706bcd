/*
 * Reacts to androidx lifecycle Observer changes for a SettingsActivity. With action 0 it turns the
 * observed playlist into ApiCredentials, stores them as currentPlaylist, gives them to the bound
 * UpdateService and refreshes the general fragment with a flag saying whether a usable playlist
 * exists. Any other action ignores the value and only updates the premium menu badges.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.net.ApiCredentials;

/**
 * Observateurs de {@link SettingsActivity} : playlist courante (0) et statut d'abonnement (autres).
 */
public final class PlaylistObserver2 implements Observer {

    public final SettingsActivity activity;
    public final int action;

    public PlaylistObserver2(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        SettingsActivity activity = this.activity;
        // A null playlist, any null or empty credential, and an exception from the credentials
        // constructor all take the same reset path: currentPlaylist and the service's apiClient
        // become null and the fragment is refreshed with false.
        if (action == 0) {
            PlaylistEntity playlist = (PlaylistEntity) value;
            if (playlist == null) {
                activity.currentPlaylist = null;
                if (activity.serviceBound && activity.updateService != null) {
                    activity.updateService.apiClient = null;
                }
                activity.refreshGeneralFragment(false);
                return;
            }
            String serverUrl = playlist.getServerUrl();
            String username = playlist.getUsername();
            String password = playlist.getPassword();
            if (serverUrl == null || serverUrl.isEmpty()
                    || username == null || username.isEmpty()
                    || password == null || password.isEmpty()) {
                // Identifiants incomplets : la playlist est traitée comme absente.
                activity.currentPlaylist = null;
                if (activity.serviceBound && activity.updateService != null) {
                    activity.updateService.apiClient = null;
                }
                activity.refreshGeneralFragment(false);
                return;
            }

            try {
                ApiCredentials api = new ApiCredentials(serverUrl, username, password);
                activity.currentPlaylist = api;
                // The service is only touched while serviceBound is true and it is non-null;
                // otherwise the credentials are stored on the activity alone.
                if (activity.serviceBound) {
                    UpdateService service = activity.updateService;
                    if (service != null) {
                        service.apiClient = api;
                    }
                }
                // true is passed only on this path, after both assignments have run.
                activity.refreshGeneralFragment(true);
            } catch (Exception e) {
                activity.currentPlaylist = null;
                if (activity.serviceBound && activity.updateService != null) {
                    activity.updateService.apiClient = null;
                }
                activity.refreshGeneralFragment(false);
            }
        } else {
            activity.updatePremiumMenuBadges();
        }
    }
}
