/*
 * Runs one of two UI jobs, chosen by kind. Kind 25 raises the soft keyboard for a view that
 * AddEditProfileActivity has focused and records that the keyboard is up. Kind 29 fills
 * ConnectionTestFragment's result panel from a login response. Both kinds cast target and arg
 * without checks, so whoever posts this must pair each kind with the matching types. Both touch
 * views, so the job has to run on the main thread.
 */
package androidx.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.AddEditProfileActivity;

/**
 * App runnable the minifier put in this package (not part of androidx.activity): one class for
 * several screens, kind choosing the job. Kind 25: after AddEditProfileActivity focused a field,
 * show the keyboard for it. Kind 29: the connection test's answer (the provider's login response)
 * is shown on ConnectionTestFragment.
 */
public final class r_2 implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public r_2(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 25: {
                AddEditProfileActivity activity = (AddEditProfileActivity) target;
                View view = (View) arg;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The focus check skips the keyboard if focus moved away between posting and
                // running, and keyboardVisible is set only when the keyboard was actually asked
                // for.
                if (imm != null && view.hasFocus()) {
                    if (view instanceof android.widget.TextView) {
                        ((android.widget.TextView) view).setCursorVisible(true);
                    }
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    activity.keyboardVisible = true;
                }
                break;
            }
            case 29: {
                com.albevo.wave_iptv.ConnectionTestFragment fragment = (com.albevo.wave_iptv.ConnectionTestFragment) target;
                org.json.JSONObject result = (org.json.JSONObject) arg;
                org.json.JSONObject user = result.optJSONObject("user_info");
                org.json.JSONObject server = result.optJSONObject("server_info");
                // Only an auth value of exactly 1 counts as signed in; a missing user_info object
                // or auth key gives 0, and the test reads as failed.
                boolean authenticated = user != null && user.optInt("auth", 0) == 1;
                // The busy state ends and the button is enabled again before the results are
                // filled in, so another test can be started.
                fragment.progressBar.setVisibility(View.GONE);
                fragment.testButton.setEnabled(true);
                fragment.resultsLayout.setVisibility(View.VISIBLE);
                fragment.statusText.setText(fragment.getString(authenticated
                        ? com.oscar.flix.R.string.settings_test_status_ok : com.oscar.flix.R.string.settings_test_status_failed));
                fragment.networkStatusText.setText(fragment.getString(com.oscar.flix.R.string.str0d6a, fragment.getNetworkType()));
                // Without server_info, the server line is still shown, with an empty URL.
                String url = server != null ? server.optString("url", "") : "";
                fragment.serverStatusText.setText(fragment.getString(com.oscar.flix.R.string.settings_test_server_ok, url));
                if (authenticated) {
                    fragment.authStatusText.setText(fragment.getString(com.oscar.flix.R.string.settings_test_auth_ok,
                            user.optString("status", "")));
                    String expDate = user.optString("exp_date", "");
                    String expiry;
                    // An empty exp_date or the literal text null means the account never expires.
                    if (expDate.isEmpty() || "null".equals(expDate)) {
                        expiry = fragment.getString(com.oscar.flix.R.string.settings_expiration_unlimited);
                    } else {
                        try {
                            // exp_date is read as Unix seconds, hence the factor of 1000 for
                            // Date's milliseconds: 1700000000 becomes 1700000000000 ms, then shown
                            // as day/month/year.
                            expiry = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
                                    .format(new java.util.Date(Long.parseLong(expDate.trim()) * 1000L));
                        } catch (NumberFormatException e) {
                            // A value that is not a whole number is shown as received.
                            expiry = expDate;
                        }
                    }
                    fragment.expirationStatusText.setText(fragment.getString(com.oscar.flix.R.string.settings_expiration_label, expiry));
                } else {
                    // When authentication fails, the auth and expiry lines get fixed failure
                    // texts, not values from the response.
                    fragment.authStatusText.setText(fragment.getString(com.oscar.flix.R.string.btn_authentification_erreur));
                    fragment.expirationStatusText.setText(fragment.getString(com.oscar.flix.R.string.btn_date_dexpiration_non_disponible));
                }
                break;
            }
            default:
                break;
        }
    }
}
