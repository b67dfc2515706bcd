/*
 * Checks the Xtream ID form on click. Server URL, username and password are trimmed and tested in
 * that order, and the first empty one gets an error and focus while later fields stay unmarked.
 * Only when all three are filled is the xtream choice reported to the fragment's
 * connectionListener, which receives the key alone, not the typed values. Type 0 makes the click
 * do nothing.
 */
package app.connection;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.onboarding.slides.IdConnectionFragment;

/**
 * Click listener for the Xtream ID connection fragment.
 * <ul>
 *   <li>type 0: no action</li>
 *   <li>other: validates the fields and reports the Xtream selection</li>
 * </ul>
 */
public final class IdConnectionClickListener implements View.OnClickListener {
    public final IdConnectionFragment f;
    /**
     * 0 gives a no-op listener; any other value validates and submits.
     */
    public final int type;

    public IdConnectionClickListener(IdConnectionFragment fragment, int type) {
        this.f = fragment;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                break;
            default: {
                // Each field's getText() is used without a null check, so all three inputs must be
                // present.
                String url      = f.serverUrlInput.getText().toString().trim();
                String username = f.usernameInput.getText().toString().trim();
                String password = f.passwordInput.getText().toString().trim();

                if (url.isEmpty()) {
                    f.serverUrlInput.setError(f.getString(R.string.error_server_url_required));
                    f.serverUrlInput.requestFocus();
                } else if (username.isEmpty()) {
                    f.usernameInput.setError(f.getString(R.string.error_username_required));
                    f.usernameInput.requestFocus();
                } else if (password.isEmpty()) {
                    f.passwordInput.setError(f.getString(R.string.error_password_required));
                    f.passwordInput.requestFocus();
                } else {
                    f.connectionListener.onConnectionSelected("xtream");
                }
                break;
            }
        }
    }
}
