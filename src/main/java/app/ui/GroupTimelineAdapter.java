/*
 * Backs two different lists, chosen by the constructor. In mode 0 it shows the groups of a
 * GroupListFragment with a name, a count and a selection mark. It uses group ids as stable ids and
 * moves the mark with partial rebinds that carry GroupPayload.SELECTION. In mode 1 it shows a list
 * of time labels, each forced to the same pixel width. The selectedPosition field is shared: it is
 * a row index in mode 0 and a width in pixels in mode 1.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;
import com.oscar.flix.R;
import com.albevo.wave_iptv.EPGGuideActivity;
import com.albevo.wave_iptv.GroupListFragment;

import java.util.ArrayList;
import java.util.List;

public final class GroupTimelineAdapter extends RecyclerView.Adapter {

    public final int mode;
    /**
     * Mode 0 keeps the GroupListFragment here, whose groups list is read on every bind and count.
     * Mode 1 keeps the ArrayList of label strings.
     */
    public final Object source;
    public int selectedPosition;

    public GroupTimelineAdapter(ArrayList it, EPGGuideActivity epgGuideActivity) {
        this.mode = 1;
        this.source = it;
        // 200 dp converted to pixels; for example, density 2.0 gives 400, and every timeline item
        // gets this width.
        this.selectedPosition = (int) (epgGuideActivity.getResources().getDisplayMetrics().density * 200.0F);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        switch (this.mode) {
            case 0:
                BadgeHolder holder = (BadgeHolder) viewHolder;
                GroupItem groupItem = (GroupItem) ((GroupListFragment) this.source).groups.get(i);
                // A row shows as selected only when it is the row recorded by setSelectedPosition;
                // -1 marks no row.
                boolean isSelected = i == this.selectedPosition;
                TextView textView = holder.nameView;
                String str = groupItem.name;
                textView.setText(str);

                TextView textView2 = holder.countView;
                String valueOf = String.valueOf(groupItem.count);
                textView2.setText(valueOf);

                holder.selectionIndicator.setVisibility(!isSelected ? View.GONE : View.VISIBLE);
                holder.itemView.setSelected(isSelected);
                // Listeners are set on every full bind, replacing those left over from the row the
                // recycled holder showed before.
                holder.itemView.setOnFocusChangeListener(new FocusDispatcher(holder, 13));
                holder.itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(holder, 6));
                holder.itemView.setOnLongClickListener(new FilmLongClickListener(holder, 2));
                holder.itemView.setOnKeyListener(new FocusKeyListener(holder, 13));
                break;
            default:
                SeasonViewHolder seasonViewHolder = (SeasonViewHolder) viewHolder;
                ArrayList list = (ArrayList) this.source;
                String it = (String) list.get(i);

                seasonViewHolder.textView.setText(it);
                // The width is changed on the existing layout params, which are then reassigned so
                // the view requests a new layout.
                ViewGroup.LayoutParams layoutParams = seasonViewHolder.itemView.getLayoutParams();
                layoutParams.width = this.selectedPosition;
                seasonViewHolder.itemView.setLayoutParams(layoutParams);
                break;
        }
    }

    public GroupTimelineAdapter(GroupListFragment groupListFragment) {
        this.mode = 0;
        this.source = groupListFragment;
        this.selectedPosition = -1;
        // Stable ids let the RecyclerView match rows by group id across list changes; getItemId
        // supplies them.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List list) {
        switch (this.mode) {
            case 0:
                BadgeHolder holder = (BadgeHolder) viewHolder;
                // A SELECTION payload only toggles the indicator and the selected state, so text
                // and listeners are not rebound; 8 and 0 are View.GONE and View.VISIBLE.
                if (!list.isEmpty() && list.contains(GroupPayload.SELECTION)) {
                    boolean isSelected = i == this.selectedPosition;
                    holder.selectionIndicator.setVisibility(!isSelected ? 8 : 0);
                    holder.itemView.setSelected(isSelected);
                    break;
                } else {
                    // Without that payload, the base class falls back to the full bind above.
                    super.onBindViewHolder(holder, i, list);
                    break;
                }
            default:
                super.onBindViewHolder(viewHolder, i, list);
                break;
        }
    }

    /** Mode 0: the GroupListFragment whose groups are shown. */
    public Object getHost() {
        return source;
    }

    // Change la ligne sélectionnée
    public void setSelectedPosition(int newPos) {
        // Example: moving from 2 to 5 rebinds rows 2 and 5 with the SELECTION payload, while
        // moving to -1 only clears the old row.
        int oldPos = selectedPosition;
        this.selectedPosition = newPos;
         // notifier que l'ancienne position et la nouvelle changent
        if (oldPos != -1)
            notifyItemChanged(oldPos, GroupPayload.SELECTION);  // refresh l'ancien
        if (selectedPosition != -1)
             notifyItemChanged(selectedPosition, GroupPayload.SELECTION); // refresh le nouveau
    }


    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                return ((GroupListFragment) this.source).groups.size();
            default:
                return ((ArrayList) this.source).size();
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.mode) {
            case 0:
                // Positions out of range yield -1 rather than throwing.
                if (position >= 0) {
                    GroupListFragment groupListFragment = (GroupListFragment) this.source;
                    if (position < groupListFragment.groups.size()) {
                        return ((GroupItem) groupListFragment.groups.get(position)).id;
                    }
                }
                return -1L;
            default:
                return super.getItemId(position);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (this.mode) {
            case 0:
                // Mode 0 holders receive this adapter along with the inflated group row.
                return new BadgeHolder(this, LogMessageBuilder.inflate(viewGroup, R.layout.item_group, viewGroup, false));
            default:
                View inflate = LogMessageBuilder.inflate(viewGroup, R.layout.item_timeline, viewGroup, false);
                SeasonViewHolder seasonViewHolder = new SeasonViewHolder(inflate);
                // The text view is looked up once here, so binding does not search the view tree
                // each time.
                seasonViewHolder.textView = (TextView) inflate.findViewById(R.id.timeTextView);
                return seasonViewHolder;
        }
    }
}
