/*
 * Opens a choice dialog for one preferences row, stores the pick in SharedPreferences and updates
 * the row's value text. Kinds 0 and 1 share showChoices, an AlertDialog single-choice list whose
 * checked row matches the stored value. The search filter instead builds a RecyclerView list and
 * leaves the saving to the FocusFirstItemState adapter. Each dialog shown is handed to the
 * fragment's trackDialog.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PreferencesFragment;
import com.oscar.flix.R;

import app.util.AppUtils;

/**
 * Rows of the preferences page that open a list of choices. Kind 0: startup screen
 * ("startup_screen"); 1: time format ("time_format_preference"); 2: default search filter
 * ("default_search_filter", through FocusFirstItemState and SearchFilterClickListener).
 * Non-premium users get the premium prompt instead.
 */
public final class ChoiceClickListener implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final String current;
    public final SharedPreferences preferences;
    public final TextView valueView;
    public final int kind;

    public ChoiceClickListener(PreferencesFragment fragment, String current, SharedPreferences preferences,
                               TextView valueView, int kind) {
        this.fragment = fragment;
        this.current = current;
        this.preferences = preferences;
        this.valueView = valueView;
        this.kind = kind;
    }

    /** Kind 1, the time format. */
    public ChoiceClickListener(PreferencesFragment fragment, SharedPreferences preferences, TextView valueView, String current) {
        this(fragment, current, preferences, valueView, 1);
    }

    @Override
    public void onClick(View view) {
        // Any kind other than 0 or 1 falls to the default case, the search filter.
        switch (kind) {
            case 0: {
                if (!fragment.isPremium) {
                    fragment.showPremiumRequired(fragment.getString(R.string.settings_startup_screen));
                    return;
                }
                // These fixed keys are what gets stored; labels maps them to the names the user
                // sees.
                String[] values = {"last", "epg", "series", "films"};
                // With no stored value the default "last" matches the first entry, so the first
                // row is checked.
                String stored = preferences.getString("startup_screen", "last");
                showChoices(R.string.settings_startup_screen, values, labels(values), stored, "startup_screen");
                break;
            }
            case 1: {
                if (!fragment.isPremium) {
                    fragment.showPremiumRequired(fragment.getString(R.string.settings_time_format));
                    return;
                }
                String[] values = {"system", "24h", "12h"};
                String[] names = {fragment.getString(R.string.prefs_time_format_system),
                        fragment.getString(R.string.prefs_time_format_24h), fragment.getString(R.string.prefs_time_format_12h)};
                String stored = preferences.getString("time_format_preference", "system");
                showChoices(R.string.settings_time_format, values, names, stored, "time_format_preference");
                break;
            }
            default: {
                if (!fragment.isPremium) {
                    fragment.showPremiumRequired(fragment.getString(R.string.pref_search_default_filter));
                    return;
                }
                String[] values = {"all", "movies", "series", "channels", "programs"};
                String stored = preferences.getString("default_search_filter", "all");
                RecyclerView list = new RecyclerView(fragment.requireContext());
                list.setLayoutManager(new LinearLayoutManager(fragment.requireContext()));
                AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                        .setTitle(R.string.pref_search_default_filter)
                        .setView(list)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // The adapter gets the dialog so that it can close it after a pick. The dialog has
                // only a cancel button, no positive one.
                list.setAdapter(new FocusFirstItemState(fragment, values, stored, preferences, valueView, dialog));
                dialog.show();
                fragment.trackDialog(dialog);
                break;
            }
        }
    }

    /**
     * Keeps the order of the values, so label i belongs to value i, and the index of the tapped
     * row picks the value to save.
     */
    private String[] labels(String[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = fragment.getStartupScreenLabel(values[i]);
        return names;
    }

    private void showChoices(int titleRes, String[] values, String[] names, String stored, String key) {
        // Starts at 0, so a stored value that matches nothing checks the first row. The match
        // ignores case, and if several entries match, the last one wins. Example: stored "24h"
        // against system, 24h, 12h gives checked 1.
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(stored)) checked = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle(titleRes)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // which indexes names and values alike, so the saved key matches the tapped
                    // label.
                    preferences.edit().putString(key, values[which]).apply();
                    // The time format row shows the label AppUtils builds for the saved setting
                    // rather than the tapped name.
                    valueView.setText("time_format_preference".equals(key)
                            ? AppUtils.getTimeFormatLabel(fragment.requireContext()) : names[which]);
                    d.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        fragment.trackDialog(dialog);
    }
}
