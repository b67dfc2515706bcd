package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

/**
 * One group row of the group management list (GroupTimelineAdapter mode 0): name, item count and
 * the selection mark shown while the row is picked for reordering.
 */
public final class BadgeHolder extends RecyclerView.ViewHolder {
    public final GroupTimelineAdapter adapter;
    public final TextView nameView;
    public final TextView countView;
    public final View selectionIndicator;
    public final View badgeView;

    public BadgeHolder(GroupTimelineAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.nameView = itemView.findViewById(R.id.tvGroupName);
        this.countView = itemView.findViewById(R.id.tvItemCount);
        this.selectionIndicator = itemView.findViewById(R.id.viewSelected);
        this.badgeView = itemView;
    }
}
