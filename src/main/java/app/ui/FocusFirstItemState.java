/*
 * Adapter for the default-search-filter dialog that turns each stored filter value into a labelled
 * row. Labels are resolved once in the constructor through the fragment, so items and values are
 * index-aligned. Each bind marks the row whose value matches the stored one and hands clicks to
 * SearchFilterClickListener with that row's position, the preferences, the label view and the
 * dialog.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PreferencesFragment;
import com.oscar.flix.R;

import java.util.ArrayList;

/**
 * List of the default search filters in their dialog: one focusable row per filter, the stored one
 * marked; a row click goes to SearchFilterClickListener. Focus starts on the first row.
 */
public final class FocusFirstItemState extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final PreferencesFragment host;
    public final String[] values;
    public final ArrayList<String> items = new ArrayList<>();
    public final String selected;
    public final SharedPreferences preferences;
    public final TextView labelView;
    public final AlertDialog dialog;

    public FocusFirstItemState(PreferencesFragment host, String[] values, String selected,
                               SharedPreferences preferences, TextView labelView, AlertDialog dialog) {
        this.host = host;
        this.values = values;
        this.selected = selected;
        this.preferences = preferences;
        this.labelView = labelView;
        this.dialog = dialog;
        // Labels are built only here, while getItemCount follows items, so values and items must
        // keep the same length and order.
        for (String value : values) items.add(host.getSearchFilterLabel(value));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(32, 24, 32, 24);
        row.setFocusable(true);
        row.setBackgroundResource(R.drawable.settings_row_background);
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        // The match ignores case, so a stored "Movies" still marks the "movies" row; a null
        // selected marks no row.
        boolean isSelected = values[position].equalsIgnoreCase(selected);
        row.setText((isSelected ? "✓ " : "   ") + items.get(position));
        row.setOnClickListener(new SearchFilterClickListener(this, values, position, preferences, labelView, dialog));
        // Posted so focus is asked for after the row is attached; only position 0 asks, and it
        // asks again whenever that row is rebound.
        if (position == 0) row.post(row::requestFocus);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
