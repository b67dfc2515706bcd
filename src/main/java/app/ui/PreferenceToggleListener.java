/*
 * Handles a SwitchCompat toggle on the preferences screen for one of five boolean keys, chosen by
 * the action code: 0 epg_channel_name_two_lines, 1 epg_show_channel_numbers, 2
 * show_profile_in_menu, 3 show_drawer_buttons, any other value exit_without_confirmation. Premium
 * users get the new checked state written under that key. Others see the premium-required prompt,
 * titled with the setting's string, and the switch is handed to resetSwitch with the key and a
 * fallback value. The fragment's suppressListeners flag decides whether a change is processed at
 * all, so programmatic switch updates need it set to avoid being handled like taps.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.oscar.flix.R;
import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Enregistre l'état d'un interrupteur de {@link PreferencesFragment}, ou le rétablit
 * si la fonction n'est pas disponible.
 */
public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Picks the key, prompt string and fallback value; the five branches differ only in those.
     */
    public final int action;
    public final PreferencesFragment fragment;
    public final SharedPreferences preferences;
    public final SwitchCompat switchView;

    public PreferenceToggleListener(PreferencesFragment fragment, SharedPreferences preferences,
                                    SwitchCompat switchView, int action) {
        this.action = action;
        this.fragment = fragment;
        this.preferences = preferences;
        this.switchView = switchView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (action) {
            case 0: {
                PreferencesFragment fragment = this.fragment;
                // While suppressListeners is true, the change is ignored entirely: it is neither
                // saved nor reverted, and no premium prompt is shown.
                if (!fragment.suppressListeners) {
                    boolean isPremium = fragment.isPremium;
                    SharedPreferences preferences = this.preferences;
                    // isPremium is read at each toggle, so a change to the fragment's flag applies
                    // to the next toggle without rebuilding the listener.
                    if (!isPremium) {
                        fragment.showPremiumRequired(fragment.getString(R.string.prefs_epg_channel_name_two_lines));
                        // The fallback passed is false for this key, for epg_show_channel_numbers
                        // and for exit_without_confirmation, but true for show_profile_in_menu and
                        // show_drawer_buttons.
                        fragment.resetSwitch(preferences, switchView, "epg_channel_name_two_lines", false);
                    } else {
                        // Stores isChecked exactly as delivered, so turning the switch off writes
                        // false.
                        androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean(preferences, "epg_channel_name_two_lines", isChecked);
                    }
                }
                return;
            }
            case 1: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.suppressListeners) {
                    boolean isPremium = fragment.isPremium;
                    SharedPreferences preferences = this.preferences;
                    if (!isPremium) {
                        fragment.showPremiumRequired(fragment.getString(R.string.prefs_epg_show_channel_numbers));
                        fragment.resetSwitch(preferences, switchView, "epg_show_channel_numbers", false);
                    } else {
                        androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean(preferences, "epg_show_channel_numbers", isChecked);
                    }
                }
                return;
            }
            case 2: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.suppressListeners) {
                    boolean isPremium = fragment.isPremium;
                    SharedPreferences preferences = this.preferences;
                    if (!isPremium) {
                        fragment.showPremiumRequired(fragment.getString(R.string.prefs_show_profile_in_menu));
                        // Fallback true here, unlike cases 0, 1 and default.
                        fragment.resetSwitch(preferences, switchView, "show_profile_in_menu", true);
                    } else {
                        androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean(preferences, "show_profile_in_menu", isChecked);
                    }
                }
                return;
            }
            case 3: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.suppressListeners) {
                    boolean isPremium = fragment.isPremium;
                    SharedPreferences preferences = this.preferences;
                    if (!isPremium) {
                        fragment.showPremiumRequired(fragment.getString(R.string.prefs_show_drawer_buttons));
                        fragment.resetSwitch(preferences, switchView, "show_drawer_buttons", true);
                    } else {
                        androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean(preferences, "show_drawer_buttons", isChecked);
                    }
                }
                return;
            }
            default: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.suppressListeners) {
                    boolean isPremium = fragment.isPremium;
                    SharedPreferences preferences = this.preferences;
                    if (!isPremium) {
                        fragment.showPremiumRequired(fragment.getString(R.string.prefs_exit_without_confirmation));
                        fragment.resetSwitch(preferences, switchView, "exit_without_confirmation", false);
                    } else {
                        androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean(preferences, "exit_without_confirmation", isChecked);
                    }
                }
                return;
            }
        }
    }
}
