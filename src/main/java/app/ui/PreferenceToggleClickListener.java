/*
 * Click handler for preference rows that each toggle a boolean in SharedPreferences and show or
 * hide an indicator ImageView to match. Mode 0 toggles vod_all_group_enabled, default false, and
 * invalidates AppCache. Mode 1 toggles epg_favorites_menu_enabled, default true, and other modes
 * toggle subtitles_enabled_default, default false. When the fragment's isPremium is false, nothing
 * is toggled: pickBackupLocation is called with the option's title, and for modes 0 and 1 the
 * preference is passed to ensureBooleanPref with its default.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.PreferencesFragment;

import androidx.media3.exoplayer.analytics.InlineHelpers;

public final class PreferenceToggleClickListener implements View.OnClickListener {

    public final int mode;
    public final PreferencesFragment fragment;
    public final SharedPreferences preferences;
    public final ImageView imageView;

    public PreferenceToggleClickListener(PreferencesFragment fragment,
                         SharedPreferences preferences, ImageView imageView, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.preferences = preferences;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                PreferencesFragment fragment = this.fragment;
                boolean visible;
                if (!fragment.isPremium) {
                    String title = fragment.getString(R.string.prefs_vod_group_all);
                    fragment.pickBackupLocation(title);
                    // The result of ensureBooleanPref decides whether AppCache is invalidated, and
                    // the indicator is hidden to match the false default.
                    visible = PreferencesFragment.ensureBooleanPref(
                            preferences, "vod_all_group_enabled", false
                    );
                    PreferencesFragment.setImageVisibleIfPresent(imageView, false);
                    if (visible) {
                        AppCache.invalidate();
                    }
                } else {
                    // Flips the stored value; apply writes to disk asynchronously, and the cache
                    // is cleared after every premium toggle.
                    boolean oldValue = preferences.getBoolean("vod_all_group_enabled", false);
                    boolean newValue = !oldValue;
                    preferences.edit().putBoolean("vod_all_group_enabled", newValue).apply();
                    PreferencesFragment.setImageVisibleIfPresent(imageView, newValue);
                    AppCache.invalidate();
                }
                break;
            }
            case 1: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.isPremium) {
                    String title = fragment.getString(R.string.prefs_epg_favorites_menu);
                    fragment.pickBackupLocation(title);
                    PreferencesFragment.ensureBooleanPref(
                            preferences, "epg_favorites_menu_enabled", true
                    );
                    // The indicator is shown to match the true default of this option.
                    PreferencesFragment.setImageVisibleSafe(imageView, true);
                } else {
                    boolean oldValue = preferences.getBoolean("epg_favorites_menu_enabled", true);
                    boolean newValue = !oldValue;
                    preferences.edit().putBoolean("epg_favorites_menu_enabled", newValue).apply();
                    PreferencesFragment.setImageVisibleSafe(imageView, newValue);
                }
                break;
            }
            default: {
                PreferencesFragment fragment = this.fragment;
                if (!fragment.isPremium) {
                    String title = fragment.getString(R.string.prefs_subtitles_enabled);

                    fragment.pickBackupLocation(title);
                } else {
                    SharedPreferences prefs = this.preferences;
                    boolean currentValue = prefs.getBoolean("subtitles_enabled_default", false);
                    boolean newValue = !currentValue;
                    InlineHelpers.putBoolean(prefs, "subtitles_enabled_default", newValue);
                    // Visibility follows the old value: 8 is View.GONE and 0 is View.VISIBLE, so
                    // an old true becomes false and hides the indicator.
                    int visibility = currentValue ? 8 : 0;
                    this.imageView.setVisibility(visibility);
                }
                break;
            }
        }
    }
}
