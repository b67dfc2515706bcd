/*
 * LiveData observer for a playlist settings fragment, with mode choosing how each new value is
 * handled. Mode 0 passes a Boolean to onStateChanged. Mode 1 ignores its String and re-applies the
 * enabled state from stateModel.premiumActive. Other modes check a PlaylistEntity's server, user
 * name and password, then hand them to a CredentialsTask on the fragment's executor.
 */
package app.ui;

import com.oscar.flix.R;
import com.albevo.wave_iptv.PlaylistGeneralFragment;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.concurrent.RejectedExecutionException;

import androidx.lifecycle.Observer;
import app.net.ApiCredentials;

public final class PlaylistObserver implements Observer {

    /**
     * Any value other than 0 and 1 takes the PlaylistEntity branch, not just 2.
     */
    public final int mode;
    public final PlaylistGeneralFragment fragment;

    /**
     * Constructor that accepts a TYPE indicator:
     * 0 -> Boolean
     * 1 -> String
     * 2 -> PlaylistEntity
     */
    public PlaylistObserver(PlaylistGeneralFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (mode) {
            case 0: {
                Boolean state = (Boolean) obj;
                fragment.onStateChanged(state);
                break;
            }

            case 1: {
                String value = (String) obj;
                // Re-apply the enabled state using the current source state value
                fragment.applyEnabled(fragment.stateModel.premiumActive.getValue());
                break;
            }

            default: {
                PlaylistEntity playlist = (PlaylistEntity) obj;
                // A null playlist shows the not-configured text both through showStatus, with the
                // error colour, and in statusText.
                if (playlist == null) {
                    fragment.showStatus(fragment.getString(R.string.text_non_configure), "#F44336");
                    fragment.statusText.setText(fragment.getString(R.string.text_non_configure));
                } else {
                    String host = playlist.getServerUrl();
                    String user = playlist.getUsername();
                    String pass = playlist.getPassword();
                    // All three credentials must be non-null and non-empty; a missing one gives
                    // the same not-configured status.
                    if (host != null && !host.isEmpty() && user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                        ApiCredentials creds = new ApiCredentials(host, user, pass);
                        try {
                            fragment.executor.execute(new CredentialsTask(fragment, creds, 1));
                        } catch (RejectedExecutionException ex) {
                            fragment.showStatus(fragment.getString(R.string.text_erreur), "#F44336");
                            fragment.statusText.setText(fragment.getString(R.string.text_echec));
                        }
                    } else {
                        fragment.showStatus(fragment.getString(R.string.text_non_configure), "#F44336");
                        fragment.statusText.setText(fragment.getString(R.string.text_non_configure));
                    }
                }
                break;
            }
        }
    }
}
