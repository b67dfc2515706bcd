/*
 * Shows the active playlist's account state, content counts and update progress inside the
 * settings screen. The playlist comes from the session's activePlaylist through PlaylistObserver
 * mode 2, and the billing state from BillingManager. Count loads and account checks both run on
 * the single executor, so they never overlap. countsLoading blocks a second count load until
 * showCounts or updateContentCounts clears it. Update progress arrives as local broadcasts, which
 * are received only between onStart and onStop.
 */
package com.albevo.wave_iptv;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.billing.BillingManager;
import app.net.ApiCredentials;
import app.session.SessionManager2;
import app.ui.CredentialsTask;
import app.ui.PlaylistFragmentTask;
import app.ui.PlaylistObserver;
import app.ui.ProgressBroadcastReceiver;
import app.ui.SettingsActionRunnable;

/**
 * "General" section of the settings: the active playlist, its connection and account state
 * (provider expiry), the content counts, and "update now" with the update's progress.
 */
public class PlaylistGeneralFragment extends Fragment {

    /** Count mode handed to updateContentCounts; 0 shows the three counts. */
    public static int countMode = 0;
    /**
     * Static, so the flag is shared by every instance and outlives a recreation of the fragment.
     */
    public static boolean countsLoading = false;
    /**
     * Set by loadAccountInfo before it queues the check; while it is set, further calls return at
     * once.
     */
    public static boolean expirationLoading = false;
    /** Playlist row read by the count task. */
    public static PlaylistEntity currentPlaylist;

    /**
     * Main-thread handler; onDestroy drops every pending post.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not final, because onCreateView replaces it after onDestroy has shut the old one down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Credentials of the active playlist, set by SettingsActivity. */
    public ApiCredentials playlist;
    /** Last login response of the provider (user_info, server_info). */
    public JSONObject accountInfo;

    public View loadingOverlay;
    public TextView statusText, connectionValueText, expirationValueText, checkedAtText;
    public TextView responseTimeText, infoText, expirationText, lastUpdateView, progressText;
    public TextView channelsCountText, moviesCountText, seriesCountText;
    public ProgressBar expirationProgress, countsProgress, progressBar;
    public Button updateNowButton;
    /**
     * True from showProgress until onUpdateComplete; applyEnabled reads it to keep the button
     * disabled during an update.
     */
    public boolean progressVisible;
    /**
     * A new receiver is created in each onStart and set back to null in onStop.
     */
    public ProgressBroadcastReceiver progressReceiver;
    /** Billing state; PlaylistObserver modes 0 and 1 follow it. */
    public BillingManager stateModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings screen shows the same instance again after it was destroyed.
        if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        View view = inflater.inflate(R.layout.fragment_playlist_general, container, false);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        statusText = view.findViewById(R.id.tvGeneralStatus);
        connectionValueText = view.findViewById(R.id.tvConnectionValue);
        expirationValueText = view.findViewById(R.id.tvExpirationValue);
        checkedAtText = view.findViewById(R.id.tvCheckedAt);
        responseTimeText = view.findViewById(R.id.tvResponseTime);
        infoText = view.findViewById(R.id.tvPlaylistInfo);
        expirationText = view.findViewById(R.id.tvExpirationText);
        expirationProgress = view.findViewById(R.id.progressExpiration);
        channelsCountText = view.findViewById(R.id.tvChannelsCount);
        moviesCountText = view.findViewById(R.id.tvMoviesCount);
        seriesCountText = view.findViewById(R.id.tvSeriesCount);
        countsProgress = view.findViewById(R.id.progressCounts);
        lastUpdateView = view.findViewById(R.id.tvLastUpdate);
        progressBar = view.findViewById(R.id.progressUpdate);
        progressText = view.findViewById(R.id.tvUpdateProgress);
        updateNowButton = view.findViewById(R.id.btnUpdateNow);
        // Acts only inside SettingsActivity. showProgress disables the button before the action
        // starts, so a second press cannot start another update.
        updateNowButton.setOnClickListener(v -> {
            if (getActivity() instanceof SettingsActivity) {
                showProgress();
                updateProgress(0, getString(R.string.text_mise_a_jour_en_cours));
                new SettingsActionRunnable((SettingsActivity) getActivity(), 0).run();
            }
        });
        // These observers are tied to the view lifecycle: they stop when the view is destroyed,
        // and each new view registers its own.
        SessionManager2.getInstance(requireContext()).activePlaylist
                .observe(getViewLifecycleOwner(), new PlaylistObserver(this, 2));
        stateModel = BillingManager.getInstance(requireContext());
        // The null check leaves the billing observers unregistered if no manager is returned.
        if (stateModel != null) {
            stateModel.premiumActive.observe(getViewLifecycleOwner(), new PlaylistObserver(this, 0));
            stateModel.statusMessage.observe(getViewLifecycleOwner(), new PlaylistObserver(this, 1));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for both update actions: a status update and completion.
        progressReceiver = new ProgressBroadcastReceiver(this, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.wave_iptv.UPDATE_STATUS");
        filter.addAction("com.albevo.wave_iptv.UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, filter);
        // Counts reload each time the fragment starts, unless a load is already running.
        refreshDisplay();
    }

    @Override
    public void onStop() {
        // The null check prevents a second unregister when onStop runs again without an onStart in
        // between.
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending posts keeps queued UI work from touching a destroyed fragment. The
        // executor then accepts no new tasks until onCreateView creates a new one.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /** Shows the given playlist: counts, then the provider's account state. */
    public final void showPlaylist(ApiCredentials credentials) {
        playlist = credentials;
        // Both tasks go to the same single thread, so the count load queued by refreshDisplay runs
        // before the account check.
        refreshDisplay();
        loadAccountInfo();
    }

    /** No usable playlist: every value goes back to its empty state. */
    public final void clearDisplay() {
        accountInfo = null;
        // Red status text.
        setStatus(getString(R.string.text_non_configure), "#F44336");
        if (connectionValueText != null) connectionValueText.setText(getString(R.string.text_na));
        if (expirationValueText != null) expirationValueText.setText(getString(R.string.text_na));
        if (responseTimeText != null) responseTimeText.setText("");
        if (infoText != null) infoText.setText("");
        // Zeros go through showCounts, which also clears countsLoading and hides the spinner.
        showCounts(0, 0, 0, countMode);
    }

    /** Reloads the counts from the database, unless a load is already running. */
    public final void refreshDisplay() {
        // Example: two refreshes while the first load is still queued; the second returns here
        // without queuing a duplicate.
        if (!isAdded() || countsLoading) return;
        countsLoading = true;
        if (countsProgress != null) countsProgress.setVisibility(View.VISIBLE);
        executor.execute(new PlaylistFragmentTask(this, 0));
    }

    /** Checks the connection and reads the account (expiry) of the current credentials. */
    public final void loadAccountInfo() {
        // Without credentials no check is queued and the spinner stays as it is.
        if (playlist == null || expirationLoading) return;
        expirationLoading = true;
        if (expirationProgress != null) expirationProgress.setVisibility(View.VISIBLE);
        executor.execute(new CredentialsTask(this, playlist, 1));
    }

    /** Shows the account read by loadAccountInfo: connection, status and expiry. */
    public final void refreshAccountInfo() {
        if (expirationProgress != null) expirationProgress.setVisibility(View.GONE);
        // optJSONObject returns null when the key is missing or is not an object. In that case the
        // status reads unknown and the expiry fields are left as they were.
        JSONObject user = accountInfo != null ? accountInfo.optJSONObject("user_info") : null;
        if (user == null) {
            setStatusText(getString(R.string.ui_statut_inconnu));
            return;
        }
        String status = user.optString("status", "");
        // An empty status string also reads as unknown.
        setStatusText(status.isEmpty() ? getString(R.string.ui_statut_inconnu) : status);
        String expiry = formatExpiry(user.optString("exp_date", ""));
        if (expirationValueText != null) expirationValueText.setText(expiry);
        if (expirationText != null) {
            expirationText.setText(getString(R.string.settings_expiration_label, expiry));
            expirationText.setVisibility(View.VISIBLE);
        }
        // The connection is marked OK only when user_info was present.
        if (connectionValueText != null) connectionValueText.setText(getString(R.string.text_ok));
        if (checkedAtText != null) checkedAtText.setText(currentTimestamp());
    }

    /** exp_date is a Unix time in seconds; empty or "null" means no expiry. */
    public final String formatExpiry(String expDate) {
        // A null, empty or "null" value shows the unlimited label.
        if (expDate == null || expDate.isEmpty() || "null".equals(expDate)) {
            return getString(R.string.settings_expiration_unlimited);
        }
        try {
            // trim lets padded digits parse. The value is read as seconds and multiplied by 1000L
            // to get the milliseconds that Date expects, then formatted in the device's time zone.
            long seconds = Long.parseLong(expDate.trim());
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(seconds * 1000L));
        } catch (NumberFormatException e) {
            // A value that is not a number is shown exactly as it was received.
            return expDate;
        }
    }

    /**
     * Builds up to three lines, and a line is left out when its object is absent. If user_info is
     * missing but server_info is present, the text starts with a line break. Missing connection
     * counts read "0" and "-".
     */
    public final String buildInfoText() {
        if (accountInfo == null) return "";
        JSONObject user = accountInfo.optJSONObject("user_info");
        JSONObject server = accountInfo.optJSONObject("server_info");
        StringBuilder sb = new StringBuilder();
        if (user != null) {
            sb.append(getString(R.string.settings_info_user, user.optString("username", "")));
            sb.append('\n').append(getString(R.string.settings_info_connections,
                    user.optString("active_cons", "0"), user.optString("max_connections", "-")));
        }
        if (server != null) {
            sb.append('\n').append(getString(R.string.settings_info_server, server.optString("url", "")));
        }
        return sb.toString();
    }

    public final String currentTimestamp() {
        // Local time at the moment of the call, used as the "checked at" value.
        return new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public final void setStatusText(String text) {
        if (statusText != null) statusText.setText(text);
    }

    public final void setStatus(String text, String color) {
        if (statusText != null) {
            statusText.setText(text);
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
            statusText.setTextColor(Color.parseColor(color));
        }
    }

    public final void showStatus(String text, String color) {
        setStatus(text, color);
    }

    public final void setConnectionStatus(String text, String color) {
        if (connectionValueText != null) {
            connectionValueText.setText(text);
            connectionValueText.setTextColor(Color.parseColor(color));
        }
        if (checkedAtText != null) checkedAtText.setText(currentTimestamp());
    }

    public final void showCounts(int channels, int movies, int series, int mode) {
        // countsLoading is cleared before any view is touched, so a later refresh is allowed even
        // when the views are gone.
        countsLoading = false;
        if (countsProgress != null) countsProgress.setVisibility(View.GONE);
        if (channelsCountText != null) channelsCountText.setText(String.valueOf(channels));
        if (moviesCountText != null) moviesCountText.setText(String.valueOf(movies));
        if (seriesCountText != null) seriesCountText.setText(String.valueOf(series));
        // The playlist name fills the info line only until account info has arrived.
        if (infoText != null && currentPlaylist != null && accountInfo == null) {
            infoText.setText(currentPlaylist.getName());
        }
    }

    public final void updateContentCounts(int channels, int movies, int series, int mode) {
        // When detached, the flag is cleared so the next refreshDisplay can run, and no view is
        // touched.
        if (!isAdded()) {
            countsLoading = false;
            return;
        }
        showCounts(channels, movies, series, mode);
        // Without a date the last-update line is left as it was.
        if (lastUpdateView != null && currentPlaylist != null && currentPlaylist.getLastUpdateDate() != null) {
            lastUpdateView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    .format(currentPlaylist.getLastUpdateDate()));
            lastUpdateView.setVisibility(View.VISIBLE);
        }
    }

    /** Premium state changed. */
    public final void onStateChanged(Boolean state) {
        // applyEnabled does not use the value it receives.
        applyEnabled(state);
    }

    /** "Update now" is open to every user; only a running update disables it. */
    public final void applyEnabled(Boolean premium) {
        // The premium value is ignored; only a running update keeps the button disabled.
        if (updateNowButton != null) updateNowButton.setEnabled(!progressVisible);
    }

    public final void showProgress() {
        progressVisible = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (progressText != null) progressText.setVisibility(View.VISIBLE);
        if (updateNowButton != null) updateNowButton.setEnabled(false);
    }

    /** Progress of a running update; 100 or more ends it and reloads the counts. */
    public final void updateProgress(int progress, String message) {
        if (!isAdded()) return;
        // A progress update that arrives before showProgress still shows the bar.
        if (!progressVisible) showProgress();
        if (progressBar != null) progressBar.setProgress(progress);
        if (progressText != null && message != null) progressText.setText(message);
    }

    /** End of an update, from UPDATE_COMPLETE. */
    public final void onUpdateComplete(boolean success, String message) {
        // When detached nothing changes, and progressVisible stays as it was.
        if (!isAdded()) return;
        progressVisible = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (progressText != null) {
            // With no message, the result shows the OK or failure text depending on success.
            progressText.setText(message != null ? message
                    : getString(success ? R.string.text_ok : R.string.text_echec));
        }
        if (updateNowButton != null) updateNowButton.setEnabled(true);
        // Reloads the counts so they show the content after the update.
        refreshDisplay();
    }
}
