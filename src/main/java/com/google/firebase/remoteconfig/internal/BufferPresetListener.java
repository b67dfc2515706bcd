package com.google.firebase.remoteconfig.internal;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.PreferencesFragment;

import app.ui.SearchHolder;
import app.ui.TimezoneSelectListener;

/**
 * App listener the minifier put in this package (not part of Firebase): the buffer preset picked
 * in its dialog. The preset's durations are stored through PreferencesFragment.applyBufferPreset;
 * "custom" keeps a stored custom_N level, or takes the standard one (custom_2).
 */
public final class BufferPresetListener implements TimezoneSelectListener {
    public final PreferencesFragment fragment;
    public final AlertDialog dialog;
    public final SharedPreferences preferences;
    public final TextView valueView;
    public final String currentPreset;

    public BufferPresetListener(PreferencesFragment fragment, AlertDialog dialog, SharedPreferences preferences, TextView valueView,
               String currentPreset) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.preferences = preferences;
        this.valueView = valueView;
        this.currentPreset = currentPreset;
    }

    @Override
    public void onItemSelected(SearchHolder item) {
        String preset = item.value;
        if ("custom".equals(preset)) {
            preset = currentPreset != null && currentPreset.startsWith("custom_") ? currentPreset : "custom_2";
        }
        PreferencesFragment.applyBufferPreset(preferences, preset);
        if (valueView != null) {
            fragment.updateBufferLabel(valueView, preset);
        }
        dialog.dismiss();
    }
}
