package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * A click on a switch row of the preferences page flips its switch; the switch's own
 * PreferenceToggleListener (same action number) stores the value or refuses it.
 */
public final class PreferenceClickListener3 implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final SharedPreferences preferences;
    public final SwitchCompat switchView;
    public final int action;

    public PreferenceClickListener3(PreferencesFragment fragment, SharedPreferences preferences,
                                    SwitchCompat switchView, int action) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.switchView = switchView;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switchView.setChecked(!switchView.isChecked());
    }
}
