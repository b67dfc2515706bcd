package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Kind 0: the history threshold picked in its list. -1 turns the history off; any other value is
 * the watch time in ms after which an item enters the history.
 */
public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final PreferencesFragment fragment;
    public final long[] values;
    public final SharedPreferences preferences;
    public final TextView valueView;
    public final int kind;

    public ChoiceDialogListener(PreferencesFragment fragment, long[] values, SharedPreferences preferences,
                                TextView valueView, int kind) {
        this.fragment = fragment;
        this.values = values;
        this.preferences = preferences;
        this.valueView = valueView;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long value = values[which];
        boolean disabled = value < 0;
        SharedPreferences.Editor editor = preferences.edit().putBoolean("history_disabled", disabled);
        if (!disabled) editor.putLong("history_watch_threshold_ms", value);
        editor.apply();
        if (valueView != null) {
            valueView.setText(fragment.formatHistoryThreshold(disabled ? 0L : value, disabled));
        }
        dialog.dismiss();
    }
}
