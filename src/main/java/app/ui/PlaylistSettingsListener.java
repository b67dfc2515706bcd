/*
 * Reacts to the switches on the playlist update settings screen, with the mode choosing the
 * switch. Mode 0 handles per-playlist scheduling, 1 handles update on startup, 2 handles the four
 * content category switches, and any other mode handles the global schedule. Mode 0 and the
 * default keep the multi and global switches mutually exclusive. They set the fragment's
 * updatingSwitches flag while flipping the other switch, so that switch's own listener returns at
 * once. Mode 0 also opens a dialog where each playlist gets an enable checkbox and an update time.
 * Simple settings are written to a private shared preferences file.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import app.customgroups.ActionClickListener;
import app.customgroups.DispatchClickListener;
import app.customgroups.MultiClickListener;
import androidx.appcompat.app.AlertDialog;

import com.oscar.flix.R;
import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class PlaylistSettingsListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final PlaylistSettingsFragment fragment;

    public PlaylistSettingsListener(PlaylistSettingsFragment playlistSettingsFragment, int mode) {
        this.mode = mode;
        this.fragment = playlistSettingsFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                PlaylistSettingsFragment playlistSettingsFragment = this.fragment;
                // Programmatic setChecked calls made under the flag also arrive here. Returning at
                // once keeps them from cancelling or scheduling anything.
                if (!playlistSettingsFragment.updatingSwitches) {
                    if (isChecked) {
                        // The flag wraps only the setChecked call, so it is already cleared when
                        // the scheduling work below runs.
                        playlistSettingsFragment.updatingSwitches = true;
                        Switch globalSwitch = playlistSettingsFragment.globalUpdateSwitch;
                        if (globalSwitch != null) {
                            globalSwitch.setChecked(false);
                        }
                        playlistSettingsFragment.updatingSwitches = false;
                        // The view update and the global cancel run before the context check, so
                        // they take effect even when getContext returns null.
                        playlistSettingsFragment.updateAutoUpdateViews(false, true);
                        playlistSettingsFragment.cancelGlobalUpdate();
                        Context context = playlistSettingsFragment.getContext();
                        if (context != null) {
                            // Read after this switch has become checked, then handed to the cancel
                            // button's listener.
                            boolean wasMultiChecked = playlistSettingsFragment.multiUpdateSwitch != null && playlistSettingsFragment.multiUpdateSwitch.isChecked();
                            // Schedules are reloaded before the playlists are read, so each dialog
                            // row starts from the stored state.
                            playlistSettingsFragment.loadPlaylistSchedules();
                            List<PlaylistEntity> playlists = playlistSettingsFragment.getPlaylists();
                            // With no playlists nothing can be scheduled. Both switches are put
                            // back under the guard, global on and multi off, and global updates
                            // are enabled again.
                            if (playlists.isEmpty()) {
                                Toast.makeText(context, playlistSettingsFragment.getString(R.string.error_aucune_playlist_trouvee), 0).show();
                                playlistSettingsFragment.updatingSwitches = true;
                                Switch multiSwitch = playlistSettingsFragment.multiUpdateSwitch;
                                if (multiSwitch != null) {
                                    multiSwitch.setChecked(false);
                                }
                                Switch globalSwitch2 = playlistSettingsFragment.globalUpdateSwitch;
                                if (globalSwitch2 != null) {
                                    globalSwitch2.setChecked(true);
                                }
                                playlistSettingsFragment.updatingSwitches = false;
                                playlistSettingsFragment.setGlobalUpdateEnabled(true);
                            } else {
                                ScrollView scrollView = new ScrollView(context);
                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(1);
                                // 16 dp in pixels. At density 2.0 this is 32, so rows get 16 px
                                // above and below and the time label gets 10 px (32/3, truncated).
                                int padding = (int) (16.0f * playlistSettingsFragment.getResources().getDisplayMetrics().density);
                                linearLayout.setPadding(padding, padding, padding, padding);
                                HashMap map = new HashMap();
                                Iterator<PlaylistEntity> it = playlists.iterator();
                                while (it.hasNext()) {
                                    PlaylistEntity playlist = it.next();
                                    long playlistId = playlist.getPlaylistId();
                                    // Each entry is copied rather than shared. Checkbox and time
                                    // edits in the dialog change only the copies in map, and this
                                    // code leaves playlistSchedules as it was.
                                    ScheduleEntry scheduleEntry = (ScheduleEntry) playlistSettingsFragment.playlistSchedules.get(playlistId);
                                    ScheduleEntry scheduleEntry2 = new ScheduleEntry();
                                    if (scheduleEntry != null) {
                                        scheduleEntry2.enabled = scheduleEntry.enabled;
                                        scheduleEntry2.hour = scheduleEntry.hour;
                                        scheduleEntry2.minute = scheduleEntry.minute;
                                    } else {
                                        // A playlist with no stored schedule starts disabled at
                                        // 04:00.
                                        scheduleEntry2.enabled = false;
                                        scheduleEntry2.hour = 4;
                                        scheduleEntry2.minute = 0;
                                    }
                                    playlist.getName();
                                    // Keyed by the boxed playlist id; this map is what the OK
                                    // button's listener receives.
                                    map.put(Long.valueOf(playlistId), scheduleEntry2);
                                    LinearLayout linearLayout2 = new LinearLayout(context);
                                    // Horizontal row, vertically centered by gravity 16.
                                    linearLayout2.setOrientation(0);
                                    linearLayout2.setBackgroundResource(R.drawable.checkbox_background_selector);
                                    int halfPadding = padding / 2;
                                    linearLayout2.setPadding(padding, halfPadding, padding, halfPadding);
                                    linearLayout2.setGravity(16);
                                    CheckBox checkBox = new CheckBox(context);
                                    checkBox.setChecked(scheduleEntry2.enabled);
                                    checkBox.setOnCheckedChangeListener(new CheckedChangeListener(scheduleEntry2, 1));
                                    linearLayout2.addView(checkBox);
                                    TextView textView = new TextView(context);
                                    // Width 0 with weight 1 lets the name take all the space left
                                    // between the checkbox and the time.
                                    textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                                    textView.setText(playlist.getName());
                                    textView.setTextColor(ContextCompat.getColor(context, R.color.Settings_text_primary));
                                    textView.setTextSize(2, 16.0f);
                                    // The name is kept out of focus, so D-pad focus moves between
                                    // the checkbox and the time label. A tap on the name still
                                    // reaches its MultiClickListener.
                                    textView.setFocusable(false);
                                    textView.setFocusableInTouchMode(false);
                                    textView.setOnClickListener(new MultiClickListener(scheduleEntry2, checkBox, 26));
                                    linearLayout2.addView(textView);
                                    TextView textView2 = new TextView(context);
                                    // Shows the copy's time with two-digit fields; hour 4 and
                                    // minute 0 give 04:00.
                                    textView2.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(scheduleEntry2.hour), Integer.valueOf(scheduleEntry2.minute)));
                                    textView2.setBackgroundResource(R.drawable.time_selector_background);
                                    int thirdPadding = padding / 3;
                                    textView2.setPadding(halfPadding, thirdPadding, halfPadding, thirdPadding);
                                    textView2.setTextColor(ContextCompat.getColor(context, R.color.Settings_text_primary));
                                    textView2.setTextSize(2, 15.0f);
                                    // Clicks on the time go to DispatchClickListener in mode 3,
                                    // together with the copy and this label.
                                    textView2.setOnClickListener(new DispatchClickListener(3, playlistSettingsFragment, context, scheduleEntry2, textView2));
                                    linearLayout2.addView(textView2);
                                    linearLayout.addView(linearLayout2);
                                }
                                scrollView.addView(linearLayout);
                                // OK hands the id-to-entry map to ActionClickListener. Cancel
                                // gives AutoUpdateCancelListener the switch state read earlier.
                                AlertDialog dialog = new AlertDialog.Builder(playlistSettingsFragment.requireContext(), R.style.AlertDialogTheme).setTitle(playlistSettingsFragment.getString(R.string.ui_auto_update_multi_dialog_title)).setMessage(playlistSettingsFragment.getString(R.string.ui_auto_update_multi_dialog_subtitle)).setView(scrollView).setPositiveButton(android.R.string.ok, new ActionClickListener(playlistSettingsFragment, map, context, 1)).setNegativeButton(android.R.string.cancel, new AutoUpdateCancelListener(playlistSettingsFragment, wasMultiChecked)).create();
                                // The dialog is passed to RemoteFocus.prepareDialog before it is
                                // shown.
                                com.bumptech.glide.RemoteFocus.prepareDialog(dialog, null);
                                dialog.show();
                            }
                        }
                    } else {
                        // Turning multi off stops per-playlist updates. The global update is
                        // cancelled only when hasScheduledPlaylists reports that none remain.
                        playlistSettingsFragment.cancelPlaylistUpdates();
                        playlistSettingsFragment.updateAutoUpdateViews(false, false);
                        if (!playlistSettingsFragment.hasScheduledPlaylists()) {
                            playlistSettingsFragment.cancelGlobalUpdate();
                        }
                    }
                }
                break;
            case 1:
                Context context2 = this.fragment.getContext();
                if (context2 != null) {
                    // Mode 0 opens a file private to the app; with no context nothing is saved.
                    // apply writes the change asynchronously.
                    SharedPreferences.Editor editor = context2.getSharedPreferences("IPTVPrefs", 0).edit();
                    editor.putBoolean("update_on_startup", isChecked);
                    editor.apply();
                    break;
                }
                break;
            case 2:
                PlaylistSettingsFragment playlistSettingsFragment2 = this.fragment;
                // All four switches must exist, because every change stores all four values
                // together, whichever switch fired.
                if (playlistSettingsFragment2.updateFilmsSwitch != null && playlistSettingsFragment2.updateSeriesSwitch != null && playlistSettingsFragment2.updateChannelsSwitch != null && playlistSettingsFragment2.updateEpgSwitch != null) {
                    try {
                        Context context3 = playlistSettingsFragment2.getContext();
                        if (context3 != null) {
                            SharedPreferences.Editor categoryEditor = context3.getSharedPreferences("IPTVPrefs", 0).edit();
                            boolean filmsChecked = playlistSettingsFragment2.updateFilmsSwitch.isChecked();
                            boolean seriesChecked = playlistSettingsFragment2.updateSeriesSwitch.isChecked();
                            boolean channelsChecked = playlistSettingsFragment2.updateChannelsSwitch.isChecked();
                            boolean epgChecked = playlistSettingsFragment2.updateEpgSwitch.isChecked();
                            categoryEditor.putBoolean("update_films", filmsChecked);
                            categoryEditor.putBoolean("update_series", seriesChecked);
                            categoryEditor.putBoolean("update_channels", channelsChecked);
                            categoryEditor.putBoolean("update_epg", epgChecked);
                            categoryEditor.apply();
                            Log.d("FadeMove", "Préférences de catégories sauvegardées: Films=" + filmsChecked + ", Séries=" + seriesChecked + ", Chaînes=" + channelsChecked + ", EPG=" + epgChecked);
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            default:
                PlaylistSettingsFragment playlistSettingsFragment3 = this.fragment;
                if (!playlistSettingsFragment3.updatingSwitches) {
                    if (isChecked) {
                        // Turning global on first unchecks multi under the guard. It then stops
                        // per-playlist updates, marks the global update active and schedules it.
                        playlistSettingsFragment3.updatingSwitches = true;
                        Switch multiSwitch2 = playlistSettingsFragment3.multiUpdateSwitch;
                        if (multiSwitch2 != null) {
                            multiSwitch2.setChecked(false);
                        }
                        playlistSettingsFragment3.updatingSwitches = false;
                        playlistSettingsFragment3.cancelPlaylistUpdates();
                        playlistSettingsFragment3.updateAutoUpdateViews(true, false);
                        playlistSettingsFragment3.globalUpdateActive = true;
                        playlistSettingsFragment3.scheduleGlobalUpdate(true);
                    } else {
                        // Turning global off updates the views to match the multi switch. The
                        // active flag and the schedule are dropped only when no playlist schedules
                        // remain.
                        playlistSettingsFragment3.updateAutoUpdateViews(false, playlistSettingsFragment3.multiUpdateSwitch != null && playlistSettingsFragment3.multiUpdateSwitch.isChecked());
                        if (!playlistSettingsFragment3.hasScheduledPlaylists()) {
                            playlistSettingsFragment3.globalUpdateActive = false;
                            playlistSettingsFragment3.cancelGlobalUpdate();
                        }
                    }
                    break;
                }
                break;
        }
    }
}
