/*
 * Shows one tab per label and marks the tab at selectedPosition. A click only passes the tab's
 * position to onSelected; the marker moves only when setSelectedPosition is called, so the
 * receiver has to call it.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Content-type tabs (films, series, channels...) of the group management and group visibility
 * screens. The selected tab is marked; a click selects a tab and tells the screen.
 */
public final class ContentTabAdapter extends RecyclerView.Adapter<ContentTabAdapter.TabHolder> {
    public final List<String> labels;
    public final IntConsumer onSelected;
    public int selectedPosition = 0;

    public ContentTabAdapter(List<String> labels, IntConsumer onSelected) {
        this.labels = labels;
        this.onSelected = onSelected;
    }

    /**
     * Rebinds just the old and new rows so that only they redraw their marked state. If position
     * equals the old one, the same row is notified twice.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_group_management, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        holder.label.setText(labels.get(position));
        // Both flags are set on every bind, selected and unselected alike, so a reused holder
        // never keeps the previous tab's mark.
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        holder.label.setActivated(selected);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because the bound one may have shifted. A holder
            // that is being removed yields NO_POSITION and is ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                onSelected.accept(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public static final class TabHolder extends RecyclerView.ViewHolder {
        public final TextView label;

        public TabHolder(View itemView) {
            super(itemView);
            // Finds the label once when the holder is created instead of on every bind.
            label = itemView.findViewById(R.id.tabTextView);
        }
    }
}
