/*
 * View holder for a group row that looks up its name, item count and selection views once at
 * construction and keeps the ChannelGridHolder it was created with.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.oscar.flix.R;

public final class GroupViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView countView;
    public final View selectedView;
    public final ChannelGridHolder adapter;

    public GroupViewHolder(ChannelGridHolder adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.nameView = (TextView) itemView.findViewById(R.id.tvGroupName);
        this.countView = (TextView) itemView.findViewById(R.id.tvItemCount);
        this.selectedView = itemView.findViewById(R.id.viewSelected);
    }
}
