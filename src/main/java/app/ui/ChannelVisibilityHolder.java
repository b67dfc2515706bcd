/*
 * Holds the views of one list row: a channel name, a status text, a selection view and a
 * visibility switch. Each view is looked up once when the holder is built, so binding code can
 * reuse them without repeated searches.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

public final class ChannelVisibilityHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final SelectionListAdapter adapter;
    public final TextView statusView;
    public final View viewSelection;
    public final SwitchCompat visibilitySwitch;
    // The names SelectionListAdapter binds: the same views.
    public final TextView nameText;
    public final TextView hiddenText;
    public final View selectionIndicator;

    /**
     * Keeps the owning SelectionListAdapter so later handling on the row can reach it; an ID
     * missing from the inflated row layout leaves the matching field null.
     */
    public ChannelVisibilityHolder(SelectionListAdapter selectionListAdapter, View view) {
        super(view);
        this.adapter = selectionListAdapter;
        this.viewSelection = view.findViewById(R.id.viewSelection);
        this.nameView = (TextView) view.findViewById(R.id.textChannelName);
        this.statusView = (TextView) view.findViewById(R.id.textChannelStatus);
        this.visibilitySwitch = (SwitchCompat) view.findViewById(R.id.switchChannelVisibility);
        this.nameText = nameView;
        this.hiddenText = statusView;
        this.selectionIndicator = viewSelection;
    }
}
