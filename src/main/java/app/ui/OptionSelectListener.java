/*
 * Takes the option chosen in a preferences dialog and saves its value as the stream delivery
 * format. It then shows the option's name on the setting's row and closes the dialog.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Kind 0: the stream format picked in its dialog ("ts" or "hls") is stored as
 * "stream_delivery_format" and shown on the row.
 */
public final class OptionSelectListener implements TimezoneSelectListener {
    public final PreferencesFragment fragment;
    public final SharedPreferences preferences;
    public final TextView valueView;
    public final AlertDialog dialog;
    public final int kind;

    public OptionSelectListener(PreferencesFragment fragment, SharedPreferences preferences, TextView valueView,
                                AlertDialog dialog, int kind) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.valueView = valueView;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(SearchHolder item) {
        // The stored value and the shown label come from separate fields of the chosen item. The
        // preference keeps the value, such as "hls", while the row shows the name.
        preferences.edit().putString("stream_delivery_format", item.value).apply();
        // valueView may be null. The preference is still saved and the dialog still closes.
        if (valueView != null) valueView.setText(item.name);
        dialog.dismiss();
    }
}
