/*
 * Shows a chooser dialog's options as text rows. A tap closes the dialog. For kind 0 it also maps
 * the row's position to a GlobalSearchActivity search mode, refreshes the mode label and reruns
 * the current query. Other kinds only close the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.oscar.flix.R;

import java.util.List;

/**
 * Options of a chooser dialog. Kind 0: the global search's modes (title only, description only,
 * both); choosing one applies it and searches the current query again.
 */
public final class EpgListener extends RecyclerView.Adapter<EpgListener.OptionHolder> {
    /**
     * Indexed by row position: 0 is title, 1 is description, 2 is all.
     */
    private static final String[] MODES = {"title", "description", "all"};

    public final Object host;
    public final List options;
    public final Dialog dialog;
    public final int kind;

    public EpgListener(Object host, List options, Dialog dialog, int kind) {
        this.host = host;
        this.options = options;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_keyword, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        holder.text.setText(String.valueOf(options.get(position)));
        // The position is read at tap time rather than bind time, so a moved row still maps to its
        // current option.
        holder.itemView.setOnClickListener(v -> choose(holder.getBindingAdapterPosition()));
    }

    private void choose(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        dialog.dismiss();
        if (kind == 0) {
            GlobalSearchActivity activity = (GlobalSearchActivity) host;
            // Clamped so that a row past the third, e.g. position 4, maps to all instead of going
            // out of bounds.
            activity.searchMode = MODES[Math.min(position, MODES.length - 1)];
            activity.updateSearchModeLabel();
            // A query shorter than three characters is not searched again; the new mode applies
            // from the next search.
            if (activity.currentQuery != null && activity.currentQuery.length() >= 3) {
                activity.startSearch(activity.currentQuery);
            }
        }
    }

    public static final class OptionHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public OptionHolder(View itemView) {
            super(itemView);
            // The inflated row's root view is cast straight to the TextView.
            text = (TextView) itemView;
        }
    }
}
