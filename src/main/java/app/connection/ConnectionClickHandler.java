/*
 * Handles clicks across the connection menu, and the constructor's type selects the action. Most
 * menu choices report a method key to the fragment's methodListener and then switch the visible
 * section; the local backup choice opens the activity's document picker instead. The pairing
 * confirmation checks the entered code, the device identity and sign-in, then publishes an
 * in-progress PairingState on the view model and calls a remote function whose outcome goes to
 * CloudSyncTaskListener. The URL and Xtream submit buttons clear old errors, validate fields in a
 * fixed order and pass the inputs to the hosting activity, but only when one is attached.
 */
package app.connection;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.leanback.widget.t_2;
import androidx.lifecycle.MutableLiveData;

import com.oscar.flix.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.account.AccountStore;
import app.cloudsync.CloudSyncRepository;
import app.cloudsync.RepositoryContinuation;
import app.logging.LogUtils;
import app.network.DeviceIdentity;
import app.network.UrlValidator;
import app.syncstate.CloudSyncTaskListener;
import app.syncstate.PairingState;
import app.validation.ValidationResult;

/**
 * Click handler for the connection menu, selected by an integer discriminator.
 *
 * <ul>
 *   <li>type 0 — confirm the cloud sync pairing code</li>
 *   <li>type 1 — cloud sync sign-in button</li>
 *   <li>type 2 — QR option</li>
 *   <li>type 3 — Xtream option</li>
 *   <li>type 4 — URL option</li>
 *   <li>type 5 — cloud sync option</li>
 *   <li>type 6 — local backup restore option</li>
 *   <li>type 7 — URL submit button</li>
 *   <li>other — Xtream submit button</li>
 * </ul>
 */
public final class ConnectionClickHandler implements View.OnClickListener {
    /**
     * Fragment that supplies the inputs, view model, listener and activity that each action works
     * on.
     */
    public final ConnectionMenuSlideFragment f;
    /**
     * Discriminator fixed at construction; the switch maps 0 to 7 to specific actions and every
     * other value to the Xtream submit.
     */
    public final int type;

    public ConnectionClickHandler(ConnectionMenuSlideFragment fragment, int type) {
        f = fragment;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: { // Cloud sync pairing code confirmation
                // Without a view model the click does nothing at all.
                if (f.cloudSyncViewModel != null) {
                    String code;
                    AppCompatEditText codeInput = f.pairingCodeInput;
                    // A missing field or text is treated as an empty code, which then takes the
                    // empty-code branch below.
                    if (codeInput != null && codeInput.getText() != null) {
                        code = f.pairingCodeInput.getText().toString().trim();
                    } else {
                        code = "";
                    }
                    CloudSyncViewModel model = f.cloudSyncViewModel;
                    DeviceIdentity device = f.deviceIdentity;
                    MutableLiveData<PairingState> pairingState = model.pairingState;
                    // Checks run in order: empty code, missing device identity, then sign-in. Each
                    // failure sets a status-4 PairingState with its own error value and stops
                    // before any network call.
                    if (!code.trim().isEmpty()) {
                        if (device == null) {
                            pairingState.setValue(new PairingState(4, null, t_2.c()));
                        } else {
                            boolean signedIn = true;
                            // The user counts as signed in when auth has a current user, or,
                            // failing that, when the account store exists and holds a non-empty
                            // user id.
                            if (model.auth.getCurrentUser() == null) {
                                AccountStore accountStore = model.accountStore;
                                if (accountStore == null || TextUtils.isEmpty(accountStore.getUserId())) {
                                    signedIn = false;
                                }
                            }
                            if (!signedIn) {
                                pairingState.setValue(new PairingState(4, null, new t_2(4)));
                            } else {
                                // Normalization trims and upper-cases with the default locale, so
                                // " ab12 " becomes "AB12".
                                String normalizedCode = code.trim().toUpperCase();
                                String deviceId = (String) device.deviceId;
                                Log.d("CloudSyncViewModel", androidx.media3.exoplayer.analytics.InlineHelpers
                                        .concat("confirmPairingCode() code=", normalizedCode, " device=")
                                        .append(deviceId).toString());
                                // Status 2 is published before the request, so observers see the
                                // in-progress state while the call runs.
                                pairingState.setValue(new PairingState(2, null, null));
                                CloudSyncRepository repository = model.repository;
                                HashMap<String, Object> payload = new HashMap<>();
                                payload.put("code", normalizedCode);
                                payload.put("targetDeviceId", deviceId);
                                // deviceInfo is copied into a new map, so changing the payload's
                                // entry does not alter the map held by the device identity; the
                                // cast throws if deviceInfo is not a HashMap.
                                payload.put("deviceInfo", new HashMap<>((HashMap<?, ?>) device.deviceInfo));
                                CloudSyncRepository.preparePayload(payload);
                                Log.d("CloudSyncRepository", "confirmPairingCode() code=" + normalizedCode + " payload=" + payload);
                                // The callable's result passes through RepositoryContinuation
                                // before reaching the success and failure listeners, both bound to
                                // the same view model.
                                repository.functions.getHttpsCallable("confirmSyncPairing").call(payload)
                                        .continueWith(new RepositoryContinuation(repository, 1))
                                        .addOnSuccessListener(new CloudSyncTaskListener(model, 4))
                                        .addOnFailureListener(new CloudSyncTaskListener(model, 5));
                            }
                        }
                    } else {
                        pairingState.setValue(new PairingState(4, null, new t_2(1)));
                    }
                }
                break;
            }
            // Each menu option notifies methodListener with its key before changing the visible
            // section; methodListener is used without a null check.
            case 3: // Xtream option
                f.methodListener.onMethodSelected("xtream");
                f.showXtreamForm();
                break;
            case 4: // URL option
                f.methodListener.onMethodSelected("url");
                f.showUrlForm();
                break;
            case 2: // QR option
                f.methodListener.onMethodSelected("qr");
                f.showQrSection();
                break;
            case 5: // Cloud sync option
                f.methodListener.onMethodSelected("cloud_sync");
                f.showCloudSyncSection();
                // Besides opening the section, this shows a short toast with the generic cloud
                // sync error text when an activity is attached.
                AppIntroActivity cloudActivity = f.introActivity;
                if (cloudActivity != null) {
                    Toast.makeText(cloudActivity, R.string.cloud_sync_error_generic, Toast.LENGTH_SHORT).show();
                }
                break;
            case 6: // Local backup restore option
                f.methodListener.onMethodSelected("local_backup_restore");
                AppIntroActivity backupActivity = f.introActivity;
                if (backupActivity != null) {
                    try {
                        // Opens the activity's registered picker for the restore MIME types; the
                        // picked document goes to that launcher's callback, not to this method.
                        backupActivity.restoreLauncher.launch(AppIntroActivity.RESTORE_MIME_TYPES);
                    } catch (ActivityNotFoundException e) {
                        Log.w("AppIntroActivity", "[RESTORE] Document picker unavailable", e);
                        File backupDir = backupActivity.getExternalFilesDir(null);
                        // The fallback path is the backups folder under the app's external files
                        // directory, or the internal files directory when the external one is
                        // null; it is shown in a long toast.
                        String fallbackPath = backupDir != null
                                ? new File(backupDir, "backups").getAbsolutePath()
                                : backupActivity.getFilesDir().getAbsolutePath();
                        Toast.makeText(
                                backupActivity,
                                backupActivity.getString(R.string.restore_no_picker_available, fallbackPath),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                break;
            case 7: // URL submit button
                // Old errors on both fields are cleared first, so a resubmission shows only
                // current problems.
                ConnectionMenuSlideFragment.clearError(f.urlInput);
                ConnectionMenuSlideFragment.clearError(f.urlEpgInput);

                String url = "";
                // urlInput is used without a null check, so this button needs that view to exist;
                // urlEpgInput may be absent.
                if (f.urlInput.getText() != null) {
                    url = f.urlInput.getText().toString().trim();
                }

                if (!url.isEmpty()) {
                    // An invalid URL marks the field with the validator's message and returns
                    // before the EPG field is read.
                    ValidationResult urlResult = UrlValidator.validate(url);
                    if (!urlResult.valid) {
                        ConnectionMenuSlideFragment.showFieldError(f.urlInput, (String) urlResult.error);
                        return;
                    }
                    // The validator's value replaces the typed text, so the activity receives what
                    // validation returned rather than the raw input.
                    url = (String) urlResult.value;

                    String epgUrl = null;
                    if (f.urlEpgInput != null) {
                        String epgUrlTemp = "";
                        if (f.urlEpgInput.getText() != null) {
                            epgUrlTemp = f.urlEpgInput.getText().toString().trim();
                        }
                        // An empty EPG field is allowed and leaves epgUrl null; a non-empty but
                        // invalid one blocks the whole submit.
                        if (!epgUrlTemp.isEmpty()) {
                            ValidationResult epgResult = UrlValidator.validate(epgUrlTemp);
                            if (!epgResult.valid) {
                                ConnectionMenuSlideFragment.showFieldError(f.urlEpgInput, (String) epgResult.error);
                                return;
                            }
                            epgUrl = (String) epgResult.value;
                        }
                    }

                    if (f.introActivity != null) {
                        Log.d("AppIntroActivity", "URL method selected");
                    }
                    if (f.introActivity != null) {
                        // Both log lines pass URLs through sanitizeForLog before writing them.
                        LogUtils.appendAndLog(new StringBuilder("Processing URL connection: "), UrlValidator.sanitizeForLog(url),
                                "ConnectionMenuSlideFragment");
                        AppIntroActivity activity = f.introActivity;
                        LogUtils.appendAndLog(new StringBuilder("URL connection requested: ").append(UrlValidator.sanitizeForLog(url)).append(", epgUrl="),
                                epgUrl == null ? "null" : UrlValidator.sanitizeForLog(epgUrl), "AppIntroActivity");
                        // Reached only with an attached activity; otherwise a valid submission
                        // ends without any connection attempt.
                        activity.connectWithUrl(url, epgUrl);
                    }
                } else {
                    ConnectionMenuSlideFragment.showFieldError(f.urlInput, f.getString(R.string.error_url_empty));
                }
                break;
            // Java takes default only when no label matches, so placing it before case 1 does not
            // affect type 1.
            default: // Xtream submit button
                ConnectionMenuSlideFragment.clearError(f.serverInput);
                ConnectionMenuSlideFragment.clearError(f.usernameInput);
                ConnectionMenuSlideFragment.clearError(f.passwordInput);
                ConnectionMenuSlideFragment.clearError(f.xtreamEpgInput);
                // The error text is hidden on each attempt, so it shows again only if this attempt
                // fails; serverInput, usernameInput, passwordInput and xtreamErrorText are used
                // without null checks.
                f.xtreamErrorText.setVisibility(View.GONE);

                String publicIp = "";
                if (f.serverInput.getText() != null) publicIp = f.serverInput.getText().toString().trim();

                String publicUsername = "";
                if (f.usernameInput.getText() != null) publicUsername = f.usernameInput.getText().toString().trim();

                String publicPassword = "";
                if (f.passwordInput.getText() != null) publicPassword = f.passwordInput.getText().toString().trim();

                List<String> missingFields = new ArrayList<>();
                String publicIpValue = null;
                if (publicIp.isEmpty()) {
                    missingFields.add(f.getString(R.string.text_serveur));
                } else {
                    // The server is checked by validating a full Xtream URL built with placeholder
                    // credentials. Only the error message is kept, in publicIpValue; the typed
                    // server text is what later goes to the activity.
                    ValidationResult ipResult = UrlValidator.validate(
                            UrlValidator.buildXtreamUrl(publicIp, "test", "test"));
                    if (!ipResult.valid) {
                        publicIpValue = (String) ipResult.error;
                    }
                }
                // Labels are collected in server, username, password order; for example, an empty
                // server and password yield the plural message with both labels joined by a comma.
                if (publicUsername.isEmpty()) missingFields.add(f.getString(R.string.text_nom_utilisateur));
                if (publicPassword.isEmpty()) missingFields.add(f.getString(R.string.text_mot_de_passe));

                if (!missingFields.isEmpty()) {
                    String message;
                    if (missingFields.size() == 1) {
                        message = f.getString(R.string.error_field_required, missingFields.get(0));
                    } else {
                        message = f.getString(R.string.error_fields_required, TextUtils.join(", ", missingFields));
                    }
                    f.showXtreamError(message);
                } else if (publicIpValue != null) {
                    f.showXtreamError(publicIpValue);
                } else {
                    String publicEpgUrl = null;
                    // The optional EPG field follows the same rules as in the URL form, but its
                    // check runs only after the required fields pass.
                    if (f.xtreamEpgInput != null) {
                        String epgUrlTemp = "";
                        if (f.xtreamEpgInput.getText() != null) {
                            epgUrlTemp = f.xtreamEpgInput.getText().toString().trim();
                        }
                        if (!epgUrlTemp.isEmpty()) {
                            ValidationResult epgResult = UrlValidator.validate(epgUrlTemp);
                            if (!epgResult.valid) {
                                ConnectionMenuSlideFragment.showFieldError(f.xtreamEpgInput, (String) epgResult.error);
                                return;
                            }
                            publicEpgUrl = (String) epgResult.value;
                        }
                    }

                    if (f.introActivity != null) {
                        Log.d("AppIntroActivity", "ID method selected");
                    }
                    if (f.introActivity != null) {
                        Log.d("ConnectionMenuSlideFragment", "Processing Xtream connection: " + publicIp + ", " + publicUsername);
                        AppIntroActivity activity = f.introActivity;
                        Log.d("AppIntroActivity", "Xtream connection requested: " + publicIp + " (epgUrl="
                                + (publicEpgUrl == null ? "null" : UrlValidator.sanitizeForLog(publicEpgUrl)) + ")");
                        // Server, username and password are passed on as trimmed text; the EPG URL
                        // is the validator's value or null.
                        activity.connectWithXtream(publicIp, publicUsername, publicPassword, publicEpgUrl, false);
                    }
                }
                break;
            case 1: // Cloud sync sign-in button
                if (f.cloudSyncViewModel != null) {
                    // The sign-in button only reports the unavailable message through the view
                    // model, and does nothing when there is no view model.
                    f.cloudSyncViewModel.showError(f.getString(R.string.cloud_sync_sign_in_unavailable));
                }
                break;
        }
    }
}
