package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.oscar.flix.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Groups of the films screen's drawer: name and item count of each group. Choosing a group hands
 * it to the callback; the chosen group stays marked as selected.
 */
public class FilmsAdapter extends RecyclerView.Adapter<FilmsAdapter.GroupHolder> {

    public final FilmsActivity activity;
    public List groups;
    /** "VOD" for films, "SERIE" for series: which count map a row shows. */
    public String typeLabel;
    public final Consumer onGroupChosen;
    public Long selectedGroupId;
    public Long selectedId;
    public Map filmCounts;
    public Map serieCounts;
    /** Stamp of the row that took the focus last (GroupFocusListener kind 1). */
    public long focusedStamp;
    /** When set, a group that keeps the focus for 600 ms is loaded without a click. */
    public boolean autoLoadOnFocus;
    /** The screen callback told of the focused group's load. */
    public FilmsLoadCallback focusCallback;

    /** The screen, as the key listener reads it. */
    public final FilmsActivity getContext() {
        return activity;
    }

    /** The groups shown, under the name the refresh task reads (DispatchRunnable kind 2). */
    public List getItems() {
        return groups;
    }

    public FilmsAdapter(FilmsActivity activity, List groups, Consumer onGroupChosen, String typeLabel) {
        this.activity = activity;
        this.groups = groups != null ? groups : new ArrayList();
        this.onGroupChosen = onGroupChosen;
        this.typeLabel = typeLabel;
    }

    public FilmsAdapter(FilmsActivity activity, Object owner, List groups, Consumer onGroupChosen) {
        this(activity, filterGroups(groups), onGroupChosen,
                "series".equalsIgnoreCase(activity.contentType) ? "SERIE" : "VOD");
    }

    /** Drops hidden groups and null entries. */
    public static ArrayList filterGroups(List raw) {
        ArrayList shown = new ArrayList();
        if (raw == null) return shown;
        for (Object item : raw) {
            if (item instanceof GroupEntity && ((GroupEntity) item).isVisible()) {
                shown.add(item);
            }
        }
        return shown;
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    /** New counts per group id (films, series); null keeps the current ones. */
    public final void update(Map films, Map series) {
        if (films != null) filmCounts = films;
        if (series != null) serieCounts = series;
        notifyDataSetChanged();
    }

    public final void updateCounts(Map films, Map series) {
        update(films, series);
    }

    public final int indexOfId(long groupId) {
        for (int i = 0; i < groups.size(); i++) {
            Object item = groups.get(i);
            if (item instanceof GroupEntity && ((GroupEntity) item).getId() == groupId) {
                return i;
            }
        }
        return -1;
    }

    public final int positionOf(Long groupId) {
        return groupId == null ? -1 : indexOfId(groupId);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_films_group, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        GroupEntity group = (GroupEntity) groups.get(position);
        String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
        holder.name.setText(name);
        Map counts = "SERIE".equalsIgnoreCase(typeLabel) ? serieCounts : filmCounts;
        Object count = counts != null ? counts.get(group.getId()) : null;
        holder.count.setText(count != null ? String.valueOf(count) : "");
        boolean selected = selectedGroupId != null && selectedGroupId == group.getId();
        holder.itemView.setSelected(selected);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            GroupEntity chosen = (GroupEntity) groups.get(pos);
            selectedGroupId = chosen.getId();
            selectedId = chosen.getId();
            notifyDataSetChanged();
            if (onGroupChosen != null) {
                try {
                    onGroupChosen.accept(chosen);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static final class GroupHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView count;
        /** The row, whose selected look follows the focus. */
        public final View container;
        /** The group's name label. */
        public final TextView label;

        public GroupHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.films_group_name);
            count = itemView.findViewById(R.id.films_group_count);
            container = itemView;
            label = name;
        }
    }
}
