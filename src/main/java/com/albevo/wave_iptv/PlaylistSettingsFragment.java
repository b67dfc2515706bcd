/*
 * Builds the playlist configuration settings screen: collapsible panels, content-type and startup
 * switches saved in the "IPTVPrefs" preferences, a manual update button, and two auto-update
 * modes, one global time or one time per playlist. onCreateView reads every saved value into the
 * views and only then attaches the listeners, so filling the views writes nothing back. Playlists
 * load on a single background executor and are handed back to the main thread, where their
 * per-playlist schedules are read from preferences and summarized. Update progress arrives as
 * local broadcasts, which are received only between onStart and onStop.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.customgroups.ActionClickListener;
import app.customgroups.DispatchClickListener;
import app.session.SessionManager2;
import app.ui.PlaylistSettingsListener;
import app.ui.ProgressBroadcastReceiver;
import app.ui.ScheduleEntry;
import app.ui.SettingsActionRunnable;

/**
 * "Configuration" section of the settings: auto-update schedule (one time for the active
 * playlist, or one time per playlist), the content types an update covers, update on startup,
 * and the progress of a running update.
 */
public class PlaylistSettingsFragment extends Fragment {

    /**
     * In this code it is true only while onCreateView sets the two auto-update switches from
     * preferences.
     */
    public boolean updatingSwitches;
    /**
     * Set from preferences as auto_update on and auto_update_multi off, and later by
     * setGlobalUpdateEnabled.
     */
    public boolean globalUpdateActive;
    /**
     * Cleared by applyAutoUpdate once the schedule has been stored.
     */
    public boolean scheduleChanged;
    public boolean scheduleExpanded;
    public boolean scheduleDialogPending;
    /**
     * Raised by showProgress and cleared by onUpdateComplete.
     */
    public boolean progressVisible;
    /**
     * Raised by showUpdateProgress and cleared by onUpdateComplete.
     */
    public boolean isUpdating;

    public Switch autoUpdateSwitch, globalUpdateSwitch, multiUpdateSwitch, updateOnStartupSwitch;
    public Switch updateFilmsSwitch, updateSeriesSwitch, updateChannelsSwitch, updateEpgSwitch;
    public LinearLayout playlistPanel, updatePanel, schedulePanel;
    public ImageView playlistArrow, updateArrow, scheduleArrow;
    public TextView timeText, multiScheduleText, updateStatusText, progressText;
    public ProgressBar updateProgressBar, progressBar;
    public Button updateNowButton;

    /** Saved per-playlist schedules, keyed by playlist id. */
    public final Map<Long, ScheduleEntry> playlistSchedules = new HashMap<>();
    /** Schedules chosen in the per-playlist dialog. */
    public final HashMap<Long, ScheduleEntry> multiScheduleEntries = new HashMap<>();
    /**
     * Replaced only on the main thread by refreshPlaylists. loadPlaylistSchedules and
     * refreshScheduleViews walk it, and getPlaylists returns this same list, not a copy.
     */
    public final List<PlaylistEntity> playlists = new ArrayList<>();
    /**
     * One thread runs the database loads one at a time, in order. The shutdown in onDestroy lets
     * queued tasks finish and then ends the thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onStart and set back to null in onStop.
     */
    public ProgressBroadcastReceiver progressReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_settings, container, false);
        SharedPreferences prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        playlistPanel = view.findViewById(R.id.playlistPanel);
        updatePanel = view.findViewById(R.id.updatePanel);
        schedulePanel = view.findViewById(R.id.schedulePanel);
        playlistArrow = view.findViewById(R.id.playlistArrow);
        updateArrow = view.findViewById(R.id.updateArrow);
        scheduleArrow = view.findViewById(R.id.scheduleArrow);
        View headerConnection = view.findViewById(R.id.headerConnection);
        View headerUpdate = view.findViewById(R.id.headerUpdate);
        View headerSchedule = view.findViewById(R.id.headerSchedule);
        headerConnection.setOnClickListener(new DispatchClickListener(4, this, playlistPanel, playlistArrow, headerConnection));
        headerUpdate.setOnClickListener(new DispatchClickListener(4, this, updatePanel, updateArrow, headerUpdate));
        headerSchedule.setOnClickListener(new DispatchClickListener(4, this, schedulePanel, scheduleArrow, headerSchedule));

        updateFilmsSwitch = view.findViewById(R.id.switchUpdateFilms);
        updateSeriesSwitch = view.findViewById(R.id.switchUpdateSeries);
        updateChannelsSwitch = view.findViewById(R.id.switchUpdateChannels);
        updateEpgSwitch = view.findViewById(R.id.switchUpdateEpg);
        // When nothing has been saved yet, every content type defaults to on and update on startup
        // to off.
        updateFilmsSwitch.setChecked(prefs.getBoolean("update_films", true));
        updateSeriesSwitch.setChecked(prefs.getBoolean("update_series", true));
        updateChannelsSwitch.setChecked(prefs.getBoolean("update_channels", true));
        updateEpgSwitch.setChecked(prefs.getBoolean("update_epg", true));
        // One kind-2 listener instance is shared by all four content-type switches.
        PlaylistSettingsListener categoryListener = new PlaylistSettingsListener(this, 2);
        updateFilmsSwitch.setOnCheckedChangeListener(categoryListener);
        updateSeriesSwitch.setOnCheckedChangeListener(categoryListener);
        updateChannelsSwitch.setOnCheckedChangeListener(categoryListener);
        updateEpgSwitch.setOnCheckedChangeListener(categoryListener);

        updateOnStartupSwitch = view.findViewById(R.id.switchUpdateOnStartup);
        updateOnStartupSwitch.setChecked(prefs.getBoolean("update_on_startup", false));
        updateOnStartupSwitch.setOnCheckedChangeListener(new PlaylistSettingsListener(this, 1));

        updateNowButton = view.findViewById(R.id.btnSettingsUpdateNow);
        updateStatusText = view.findViewById(R.id.tvUpdateStatus);
        updateProgressBar = view.findViewById(R.id.progressSettingsUpdate);
        // progressBar and progressText are the same widgets as updateProgressBar and
        // updateStatusText, so either name reaches them.
        progressBar = updateProgressBar;
        progressText = updateStatusText;
        updateNowButton.setOnClickListener(v -> {
            // The click does anything only when the host is SettingsActivity. Otherwise not even
            // the progress is shown.
            if (getActivity() instanceof SettingsActivity) {
                // Progress is shown, and the button disabled, before the update runnable starts.
                showUpdateProgress();
                new SettingsActionRunnable((SettingsActivity) getActivity(), 0).run();
            }
        });

        autoUpdateSwitch = view.findViewById(R.id.switchAutoUpdate);
        // Both names refer to the same switch widget.
        globalUpdateSwitch = autoUpdateSwitch;
        multiUpdateSwitch = view.findViewById(R.id.switchAutoUpdateMulti);
        timeText = view.findViewById(R.id.tvAutoUpdateTime);
        multiScheduleText = view.findViewById(R.id.tvAutoUpdateMulti);
        timeText.setOnClickListener(v -> showTimePicker());
        // With no saved time, the display shows 04:00.
        updateTimeDisplay(prefs.getInt("auto_update_hour", 4), prefs.getInt("auto_update_minute", 0));

        updatingSwitches = true;
        // The global switch shows on only when auto_update is true and auto_update_multi is false.
        // For example, with both true the global switch is off and the multi switch is on.
        globalUpdateActive = prefs.getBoolean("auto_update", false) && !prefs.getBoolean("auto_update_multi", false);
        globalUpdateSwitch.setChecked(globalUpdateActive);
        multiUpdateSwitch.setChecked(prefs.getBoolean("auto_update_multi", false));
        updatingSwitches = false;
        // The listeners are attached only after setChecked, so the values just read from
        // preferences do not trigger them.
        globalUpdateSwitch.setOnCheckedChangeListener(new PlaylistSettingsListener(this, 3));
        multiUpdateSwitch.setOnCheckedChangeListener(new PlaylistSettingsListener(this, 0));
        // The dependent views follow the switch states just set, not the stored values directly.
        updateAutoUpdateViews(globalUpdateSwitch.isChecked(), multiUpdateSwitch.isChecked());
        // The load is asynchronous, so the per-playlist summary is filled in later when the
        // results arrive.
        refreshPlaylists();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        progressReceiver = new ProgressBroadcastReceiver(this, 1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.wave_iptv.UPDATE_STATUS");
        filter.addAction("com.albevo.wave_iptv.UPDATE_COMPLETE");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onStop() {
        if (progressReceiver != null) {
            // Unregistering and setting it to null makes a second onStop do nothing and makes
            // onStart create a fresh receiver.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /** Reloads the playlists of the current user and their saved schedules. */
    public final void refreshPlaylists() {
        Context context = getContext();
        // Before the fragment is attached, nothing is loaded. The background thread uses only the
        // application context.
        if (context == null) return;
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            // A user id of -1 loads every playlist. Any other id loads only the playlists that
            // user owns.
            long userId = SessionManager2.getInstance(app).getUserId();
            List<PlaylistEntity> loaded = userId == -1
                    ? AppDatabase.getInstance(app).playlistDao().getAllPlaylists()
                    : AppDatabase.getInstance(app).playlistDao().getPlaylistsByUserOwner(userId);
            // If the activity is already gone, the loaded result is dropped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                playlists.clear();
                if (loaded != null) playlists.addAll(loaded);
                // The list is still replaced when the fragment is not added, but schedules and
                // their summary are read only while it is attached.
                if (isAdded()) {
                    loadPlaylistSchedules();
                    refreshScheduleViews(false);
                }
            });
        });
    }

    public final List<PlaylistEntity> getPlaylists() {
        return playlists;
    }

    /** Reads "auto_update_multi_*_<id>" for every known playlist. */
    public final void loadPlaylistSchedules() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        // Cleared first, so playlists that are no longer loaded drop out. A playlist with no saved
        // values gets disabled at 04:00.
        playlistSchedules.clear();
        for (PlaylistEntity playlist : playlists) {
            long id = playlist.getPlaylistId();
            ScheduleEntry entry = new ScheduleEntry();
            entry.enabled = prefs.getBoolean("auto_update_multi_enabled_" + id, false);
            entry.hour = prefs.getInt("auto_update_multi_hour_" + id, 4);
            entry.minute = prefs.getInt("auto_update_multi_minute_" + id, 0);
            playlistSchedules.put(id, entry);
        }
    }

    public final boolean hasScheduledPlaylists() {
        Context context = getContext();
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Scans every saved key, so a schedule for a playlist not in the loaded list also
            // counts. Boolean.TRUE.equals treats a missing or non-boolean value as off.
            if (e.getKey().startsWith("auto_update_multi_enabled_") && Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Shows the per-playlist schedules under the multi switch. */
    public final void refreshScheduleViews(boolean reload) {
        // With reload true the saved schedules are read again before drawing.
        if (reload) loadPlaylistSchedules();
        if (multiScheduleText == null) return;
        StringBuilder sb = new StringBuilder();
        for (PlaylistEntity playlist : playlists) {
            // A choice made in the dialog overrides the saved schedule. For example, a playlist
            // saved as enabled at 04:00 but turned off in the dialog is left out.
            ScheduleEntry entry = multiScheduleEntries.containsKey(playlist.getPlaylistId())
                    ? multiScheduleEntries.get(playlist.getPlaylistId())
                    : playlistSchedules.get(playlist.getPlaylistId());
            if (entry != null && entry.enabled) {
                if (sb.length() > 0) sb.append('\n');
                // Each enabled playlist adds one line such as "Sports - 07:05", with lines joined
                // by newlines.
                sb.append(playlist.getName()).append(" - ")
                        .append(String.format(Locale.getDefault(), "%02d:%02d", entry.hour, entry.minute));
            }
        }
        multiScheduleText.setText(sb);
        // This visibility depends on whether any schedule is enabled, while updateAutoUpdateViews
        // sets it from the multi switch alone. Whichever runs last decides.
        multiScheduleText.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public final void updateAutoUpdateViews(boolean global, boolean multi) {
        // The time is greyed to half opacity and not clickable while the global mode is off.
        if (timeText != null) timeText.setEnabled(global);
        if (timeText != null) timeText.setAlpha(global ? 1f : 0.5f);
        if (multiScheduleText != null) multiScheduleText.setVisibility(multi ? View.VISIBLE : View.GONE);
    }

    public final void updateTimeDisplay(int hour, int minute) {
        if (timeText != null) {
            // Hours and minutes are zero-padded in 24-hour form. For example, 4 and 0 give
            // "04:00".
            timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        }
    }

    /** Global (active playlist) schedule on or off, then WorkManager is told. */
    public final void setGlobalUpdateEnabled(boolean enabled) {
        globalUpdateActive = enabled;
        scheduleGlobalUpdate(enabled);
    }

    public final void scheduleGlobalUpdate(boolean enabled) {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        // auto_update_active_only is written as true on every call, including when turning the
        // schedule off.
        prefs.edit().putBoolean("auto_update", enabled).putBoolean("auto_update_active_only", true).apply();
        // The actual WorkManager scheduling is left to UpdateService, which reads the values
        // stored just above.
        UpdateService.scheduleAutoUpdateWithWorkManager(context, false);
    }

    /** The auto-update switch of the active playlist: stores it and reschedules. */
    public final void applyAutoUpdate(boolean enabled) {
        scheduleGlobalUpdate(enabled);
        // The pending-change flag is reset only after the stored values have been passed on.
        scheduleChanged = false;
    }

    public final void cancelGlobalUpdate() {
        Context context = getContext();
        if (context == null) return;
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putBoolean("auto_update", false).apply();
        // Only the unique work "auto_update_work" is cancelled here. Per-playlist work uses names
        // with an id suffix.
        WorkManager.getInstance(context).cancelUniqueWork("auto_update_work");
    }

    /** Turns every per-playlist schedule off and cancels their work. */
    public final void cancelPlaylistUpdates() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        WorkManager workManager = WorkManager.getInstance(context);
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (key.startsWith("auto_update_multi_enabled_")) {
                editor.putBoolean(key, false);
                // The work name reuses the key's id suffix. For example, key
                // "auto_update_multi_enabled_12" cancels "auto_update_work_12".
                workManager.cancelUniqueWork("auto_update_work_" + key.substring("auto_update_multi_enabled_".length()));
            }
        }
        // All the disabled flags and the multi flag are stored together by this single apply.
        editor.putBoolean("auto_update_multi", false).apply();
        // Dialog choices are dropped so the summary reflects the saved, now disabled, schedules.
        // After the reload it shows nothing.
        multiScheduleEntries.clear();
        refreshScheduleViews(true);
    }

    /** Time of the active playlist's auto-update, saved by ActionClickListener kind 2. */
    public final void showTimePicker() {
        SharedPreferences prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        TimePicker picker = new TimePicker(requireContext());
        // The picker opens in 24-hour mode at the saved time, or 04:00 if none is saved.
        picker.setIs24HourView(true);
        picker.setHour(prefs.getInt("auto_update_hour", 4));
        picker.setMinute(prefs.getInt("auto_update_minute", 0));
        // Cancel has no listener, so it only closes the dialog without saving.
        new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setView(picker)
                .setPositiveButton(R.string.ok, new ActionClickListener(this, picker, prefs, 2))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public final void showUpdateProgress() {
        isUpdating = true;
        // The update is marked as running before the progress views appear.
        showProgress();
    }

    public final void showProgress() {
        progressVisible = true;
        if (updateProgressBar != null) updateProgressBar.setVisibility(View.VISIBLE);
        if (updateStatusText != null) updateStatusText.setVisibility(View.VISIBLE);
        // The button stays disabled until onUpdateComplete enables it again.
        if (updateNowButton != null) updateNowButton.setEnabled(false);
    }

    /** End of an update, from UPDATE_COMPLETE. */
    public final void onUpdateComplete(boolean success, String message) {
        // The flags are cleared even when the fragment is detached, but the views are only touched
        // while it is added.
        isUpdating = false;
        progressVisible = false;
        if (!isAdded()) return;
        if (updateProgressBar != null) updateProgressBar.setVisibility(View.GONE);
        if (updateStatusText != null) {
            // Without a message from the broadcast, the status falls back to the OK or failure
            // string chosen by success.
            updateStatusText.setText(message != null ? message
                    : getString(success ? R.string.text_ok : R.string.text_echec));
        }
        if (updateNowButton != null) updateNowButton.setEnabled(true);
    }
}
