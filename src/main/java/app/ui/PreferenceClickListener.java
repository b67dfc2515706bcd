/*
 * Handles clicks on settings rows, with the setting picked by action code. Every branch first
 * checks the fragment's isPremium flag; if it is not set, a premium-required prompt titled with
 * that setting is shown instead. Codes 0, 4 and the default open plain list dialogs and pass
 * parallel label and value arrays, the preferences and the value label to a choice listener. Code
 * 1 starts a backup task on the fragment's background executor. Codes 2 and 3 inflate the same
 * buffer-preset layout, fill a RecyclerView with SearchHolder rows that mark the current choice,
 * and give selection to a listener that also receives the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.audio.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.ui.adapter.MixedItemAdapter;
import app.util.AppUtils;
import com.oscar.flix.R;
import com.albevo.wave_iptv.PreferencesFragment;

import java.util.ArrayList;

public final class PreferenceClickListener implements View.OnClickListener {
    public final int action; public final SharedPreferences preferences; public final PreferencesFragment fragment; public final TextView valueView;
    public PreferenceClickListener(PreferencesFragment fragment, SharedPreferences preferences, TextView view, int action) { this.action = action; this.fragment = fragment; this.preferences = preferences; this.valueView = view; }
    @Override public final void onClick(View view) {
        TextView valueView = this.valueView; SharedPreferences preferences = this.preferences;
        PreferencesFragment fragment = this.fragment;
        switch (action) {
            case 0: { if (fragment.isPremium) {
                String[] options = {fragment.getString(R.string.prefs_disable_history), fragment.getString(R.string.prefs_no_delay),
                    fragment.getString(R.string.prefs_30s), fragment.getString(R.string.prefs_1m), fragment.getString(R.string.prefs_2m),
                    fragment.getString(R.string.prefs_5m), fragment.getString(R.string.prefs_10m)};
                // These are thresholds in milliseconds, matched to the options by index. -1 goes
                // with the disable-history label and 0 with no delay, then come 30 s, 1, 2, 5 and
                // 10 minutes. For example, index 4 is 120000 ms.
                long[] ms = {-1L, 0L, 30000L, 60000L, 120000L, 300000L, 600000L}; Context context = fragment.requireContext();
                // Cancel has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(context).setTitle(fragment.getString(R.string.prefs_history_watch_threshold)).setItems(options, new ChoiceDialogListener(fragment, ms, preferences, valueView, 0))
                    .setNegativeButton(android.R.string.cancel, null).show();
            } else fragment.showPremiumRequired(fragment.getString(R.string.prefs_history_watch_threshold)); break; }
            case 1: { if (fragment.isPremium) {
                // The label shows the running state before the task is queued. The task gets the
                // application context, not the fragment's own context.
                if (valueView != null) valueView.setText(R.string.prefs_backup_running); Context context = fragment.requireContext().getApplicationContext();
                i_2 backupTask = new i_2(15, fragment, context, valueView, preferences);
                fragment.backgroundExecutor.execute(backupTask);
            } else fragment.showPremiumRequired(fragment.getString(R.string.prefs_backup_title)); break; }
            // Codes 2 and 3 also return early on a detached fragment, because the steps that
            // follow call requireContext, which throws when the fragment has no context.
            case 2: { if (!fragment.isPremium) { fragment.showPremiumRequired(fragment.getString(R.string.prefs_stream_format_title)); return; } if (!fragment.isAdded()) return;
                String currentFormat = AppUtils.getStreamDeliveryFormat(fragment.requireContext());
                View dialogView = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_buffer_presets, null, false);
                // The dialog is created without being shown, so its view, adapter and show
                // listener can be wired first.
                Context context = fragment.requireContext(); AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme).setView(dialogView).create();
                TextView tvBufferDialogTitle = dialogView.findViewById(R.id.tvBufferDialogTitle); TextView tvBufferDialogSubtitle = dialogView.findViewById(R.id.tvBufferDialogSubtitle);
                RecyclerView rvBufferPresets = dialogView.findViewById(R.id.rvBufferPresets); tvBufferDialogTitle.setText(fragment.getString(R.string.prefs_stream_format_title));
                if (tvBufferDialogSubtitle != null) {
                    String subtitle = fragment.getString(R.string.prefs_stream_format_help); tvBufferDialogSubtitle.setText(subtitle);
                    tvBufferDialogSubtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
                } rvBufferPresets.setLayoutManager(new LinearLayoutManager(fragment.requireContext()));
                ArrayList<SearchHolder> optionsList = new ArrayList<>(); boolean isHlsSelected = "hls".equalsIgnoreCase(currentFormat);
                // TS is the fallback. It is selected for "ts" and for any value other than "hls",
                // compared without regard to case, so exactly one row is marked. For example, null
                // or "mp4" selects TS, and "HLS" selects HLS.
                boolean isTsSelected = "ts".equalsIgnoreCase(currentFormat) || !isHlsSelected; String tsLabel = fragment.getString(R.string.prefs_stream_format_ts_label);
                String tsSub = fragment.getString(R.string.prefs_stream_format_ts_desc); String recommendedBadge = fragment.getString(R.string.prefs_timezone_recommended_badge);
                // The arguments are the stored value, label, subtitle, badge and selected flag.
                // Only the TS row carries the recommended badge; HLS passes null.
                optionsList.add(new SearchHolder("ts", tsLabel, tsSub, recommendedBadge, isTsSelected)); String hlsLabel = fragment.getString(R.string.prefs_stream_format_hls_label);
                String hlsSub = fragment.getString(R.string.prefs_stream_format_hls_desc); optionsList.add(new SearchHolder("hls", hlsLabel, hlsSub, null, isHlsSelected));
                OptionSelectListener formatListener = new OptionSelectListener(fragment, preferences, valueView, dialog, 0);
                MixedItemAdapter adapter = new MixedItemAdapter(optionsList, formatListener); rvBufferPresets.setAdapter(adapter);
                // The show listener is set before show(), because a listener added afterwards
                // would miss the first display. Its code 1 here and 0 in the buffer dialog select
                // its behaviour.
                dialog.setOnShowListener(new DialogShowListener(fragment, rvBufferPresets, adapter, 1)); dialog.show(); fragment.trackDialog(dialog); break; }
            case 3: { if (!fragment.isPremium) { fragment.showPremiumRequired(fragment.getString(R.string.prefs_buffer_settings_title)); return; } if (!fragment.isAdded()) return;
                // The stored preset, "auto" when absent, is normalized before it is compared with
                // the five row keys.
                String currentPreset = PreferencesFragment.normalizeBufferPreset(preferences.getString("buffer_preset", "auto"));
                View dialogView = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_buffer_presets, null, false);
                Context context = fragment.requireContext(); AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme).setView(dialogView).create();
                TextView tvBufferDialogTitle = dialogView.findViewById(R.id.tvBufferDialogTitle); TextView tvBufferDialogSubtitle = dialogView.findViewById(R.id.tvBufferDialogSubtitle);
                tvBufferDialogTitle.setText(fragment.getString(R.string.prefs_buffer_settings_title)); tvBufferDialogSubtitle.setText(fragment.getString(R.string.prefs_buffer_settings_desc));
                tvBufferDialogSubtitle.setVisibility(View.VISIBLE); RecyclerView rvBufferPresets = dialogView.findViewById(R.id.rvBufferPresets);
                rvBufferPresets.setLayoutManager(new LinearLayoutManager(fragment.requireContext())); ArrayList<SearchHolder> optionsList = new ArrayList<>();
                // Any preset starting with "custom_" selects the custom row, for example
                // "custom_abc". The other rows need an exact match, so a value that matches
                // nothing leaves no row selected.
                boolean isCustomSelected = currentPreset.startsWith("custom_"); String autoLabel = fragment.getString(R.string.prefs_buffer_auto);
                String autoSub = fragment.getString(R.string.prefs_buffer_auto_subtitle); String recommendedBadge = fragment.getString(R.string.prefs_timezone_recommended_badge);
                optionsList.add(new SearchHolder("auto", autoLabel, autoSub, recommendedBadge, "auto".equals(currentPreset))); String fastLabel = fragment.getString(R.string.prefs_buffer_fast);
                String fastSub = fragment.getString(R.string.prefs_buffer_fast_subtitle); optionsList.add(new SearchHolder("fast", fastLabel, fastSub, null, "fast".equals(currentPreset)));
                String balancedLabel = fragment.getString(R.string.prefs_buffer_balanced); String balancedSub = fragment.getString(R.string.prefs_buffer_balanced_subtitle);
                optionsList.add(new SearchHolder("balanced", balancedLabel, balancedSub, null, "balanced".equals(currentPreset))); String conservativeLabel = fragment.getString(R.string.prefs_buffer_conservative);
                String conservativeSub = fragment.getString(R.string.prefs_buffer_conservative_subtitle); optionsList.add(new SearchHolder("conservative", conservativeLabel, conservativeSub, null, "conservative".equals(currentPreset)));
                String customLabel = fragment.getString(R.string.prefs_buffer_custom); String customSub = fragment.getString(R.string.prefs_buffer_custom_subtitle);
                // Unlike the format dialog, this listener also receives the current preset, so it
                // can tell which value was in force when the dialog opened.
                optionsList.add(new SearchHolder("custom", customLabel, customSub, null, isCustomSelected)); com.google.firebase.remoteconfig.internal.BufferPresetListener presetListener = new com.google.firebase.remoteconfig.internal.BufferPresetListener(fragment, dialog, preferences, valueView, currentPreset);
                MixedItemAdapter adapter = new MixedItemAdapter(optionsList, presetListener); rvBufferPresets.setAdapter(adapter);
                dialog.setOnShowListener(new DialogShowListener(fragment, rvBufferPresets, adapter, 0)); dialog.show(); fragment.trackDialog(dialog); break; }
            case 4: { if (fragment.isPremium) {
                    // Favorite limits run from 10 to 100 in steps of 10. Index i maps to (i + 1) *
                    // 10, so index 4 gives 50, and the labels and counts share that index.
                    String[] items = new String[10]; int[] counts = new int[10]; for (int i = 0; i < 10; i = i + 1) {
                        int value = (i + 1) * 10; counts[i] = value; items[i] = String.valueOf(value);
                    } Context context = fragment.requireContext(); AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(fragment.getString(R.string.prefs_max_favorites)).setItems(items, new NumberChoiceListener(counts, preferences, valueView, 0));
                    dialog.setNegativeButton(android.R.string.cancel, null).show(); } else fragment.showPremiumRequired(fragment.getString(R.string.prefs_max_favorites)); break; }
            // Any action code from 5 upward reaches this branch, not only 5.
            default: { if (fragment.isPremium) {
                    // History sizes run from 1 to 50. Index i maps to i + 1, so index 0 gives 1
                    // and index 49 gives 50.
                    String[] items = new String[50]; int[] counts = new int[50]; for (int i = 0; i < 50; i = i + 1) {
                        int value = i + 1; counts[i] = value; items[i] = String.valueOf(value);
                    } Context context = fragment.requireContext(); AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(fragment.getString(R.string.prefs_history_max_items)).setItems(items, new NumberChoiceListener(counts, preferences, valueView, 1));
                    dialog.setNegativeButton(android.R.string.cancel, null).show(); } else fragment.showPremiumRequired(fragment.getString(R.string.prefs_history_max_items)); break; }
        }
    } }
