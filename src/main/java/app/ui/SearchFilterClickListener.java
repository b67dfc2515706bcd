/*
 * Handles a click on one option of the search filter dialog: stores the chosen filter value as the
 * default search filter, shows its label and closes the dialog.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.PreferencesFragment;

public final class SearchFilterClickListener implements View.OnClickListener {
    public final FocusFirstItemState owner;
    public final String[] filterValues;
    public final int index;
    public final SharedPreferences preferences;
    public final TextView labelView;
    public final AlertDialog dialog;

    public SearchFilterClickListener(FocusFirstItemState focusFirstItemState, String[] filterValues, int index, SharedPreferences sharedPreferences, TextView textView, AlertDialog appDialog) {
        this.owner = focusFirstItemState;
        this.filterValues = filterValues;
        // Index into filterValues for the option this listener was built for; it must be in range
        // or onClick throws.
        this.index = index;
        this.preferences = sharedPreferences;
        this.labelView = textView;
        this.dialog = appDialog;
    }

    @Override
    public final void onClick(View view) {
        FocusFirstItemState focusFirstItemState = this.owner;
        focusFirstItemState.getClass();
        String str = this.filterValues[this.index];
        // apply writes the value under default_search_filter in the background without blocking
        // the click.
        this.preferences.edit().putString("default_search_filter", str).apply();
        // The owner's host is cast to PreferencesFragment, so this only works when that is the
        // host; the label is derived from the stored value, not the index.
        String searchFilterLabel = ((PreferencesFragment) focusFirstItemState.host).getSearchFilterLabel(str);
        this.labelView.setText(searchFilterLabel);
        this.dialog.dismiss();
    }
}
