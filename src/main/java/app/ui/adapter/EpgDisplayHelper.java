/*
 * The outer adapter of a two-level list: each row is a horizontal RecyclerView, and a new inner
 * adapter is built for it on every bind from one channel's programmes. Rows are indexed through
 * keys, a sorted copy of data's key set. An observer rebuilds keys only on notifyDataSetChanged,
 * so code that fills data must call notifyDataSetChanged afterwards, or the row count and order
 * stay stale.
 */
package app.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.EPGGuideActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.listeners.TaggedDispatcher;
import app.ui.DialogChoiceAdapter;

/**
 * Channel rows of the older guide (EPGGuideActivity): one row a channel key of {@link #data}, its
 * programmes side by side; a focused programme shows its details in the guide.
 */
public final class EpgDisplayHelper extends RecyclerView.Adapter<EpgDisplayHelper.RowHolder> {
    public final EPGGuideActivity activity;
    /** Programmes (List of EPGEntity) by channel key, filled by EpgLoadTask. */
    public final HashMap<String, List<EPGEntity>> data = new HashMap<>();
    /**
     * A sorted snapshot of data's keys; positions refer to this list, not to the map.
     */
    private final ArrayList<String> keys = new ArrayList<>();

    public EpgDisplayHelper(EPGGuideActivity activity) {
        this.activity = activity;
        // Only onChanged is overridden, so range notifications such as notifyItemInserted do not
        // refresh keys.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                keys.clear();
                keys.addAll(data.keySet());
                // A plain String sort, so keys order lexically; for example "10" comes before "9".
                Collections.sort(keys);
            }
        });
    }

    public static final class RowHolder extends RecyclerView.ViewHolder {
        public final RecyclerView programsView;

        public RowHolder(RecyclerView programsView) {
            super(programsView);
            this.programsView = programsView;
        }
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView row = new RecyclerView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A key whose list is null gets an empty row rather than a crash.
        List<EPGEntity> programs = data.get(keys.get(position));
        // A fresh inner adapter on each bind, so a recycled row never keeps the previous channel's
        // programmes.
        holder.programsView.setAdapter(new DialogChoiceAdapter(new TaggedDispatcher(activity, 0),
                programs != null ? programs : new ArrayList<>()));
    }
}
