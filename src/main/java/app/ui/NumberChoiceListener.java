/*
 * Handles a pick in a count dialog. It looks up the count at the chosen index, stores it under one
 * of two preference keys, shows it on the row and closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * A count picked from a list: kind 0 stores "favorites_max_count", kind 1 "history_max_count";
 * the row shows the number.
 */
public final class NumberChoiceListener implements DialogInterface.OnClickListener {
    public final int[] counts;
    public final SharedPreferences preferences;
    public final TextView valueView;
    public final int kind;

    public NumberChoiceListener(int[] counts, SharedPreferences preferences, TextView valueView, int kind) {
        this.counts = counts;
        this.preferences = preferences;
        this.valueView = valueView;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the chosen entry, so counts must line up with the dialog's items.
        // For example, counts {10, 20, 50} with which 1 gives 20.
        int value = counts[which];
        // Any kind other than 0 writes history_max_count.
        preferences.edit().putInt(kind == 0 ? "favorites_max_count" : "history_max_count", value).apply();
        // Without a row view, only the preference is saved.
        if (valueView != null) valueView.setText(String.valueOf(value));
        dialog.dismiss();
    }
}
