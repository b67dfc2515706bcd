/*
 * Lists the favourite channels of FavoriteChannelsFragment and shares its state: channels,
 * channelIds, editMode and focusedPosition. A click toggles edit mode. While editing, the key
 * listener reorders the host's channels list in place. Leaving edit mode refreshes channelIds and
 * only then saves, because saveOrder reads channelIds rather than channels.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FavoriteChannelsFragment;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.SessionManager2;

/**
 * Favourite channels of the group management screen, in their order. OK on a channel picks it up,
 * up and down then move it, OK again puts it down and stores the new order.
 */
public final class ChannelGridHolder extends RecyclerView.Adapter<GroupViewHolder> {
    public final FavoriteChannelsFragment host;
    /**
     * A single thread runs each save's writes in submission order, so a later save queues behind
     * an earlier one.
     */
    private static final ExecutorService ORDER_EXECUTOR = Executors.newSingleThreadExecutor();

    public ChannelGridHolder(FavoriteChannelsFragment host) {
        this.host = host;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        ChaineTVEntity channel = host.channels.get(position);
        // An empty or null title falls back to the channel name.
        holder.nameView.setText(channel.title != null && !channel.title.isEmpty() ? channel.title : channel.name);
        // The count shows a 1-based rank, so position 0 reads "1".
        holder.countView.setText(String.valueOf(position + 1));
        boolean picked = host.editMode && position == host.focusedPosition;
        holder.selectedView.setVisibility(picked ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(picked);
        holder.itemView.setOnClickListener(v -> toggleEdit(holder.getBindingAdapterPosition()));
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // Returning false outside edit mode leaves D-pad navigation and key-up events to the
            // default handling.
            if (!host.editMode || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            int from = holder.getBindingAdapterPosition();
            // Any key other than up or down maps to -1 and so takes the out-of-range branch.
            int to = keyCode == KeyEvent.KEYCODE_DPAD_UP ? from - 1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? from + 1 : -1;
            if (to < 0 || to >= host.channels.size()) {
                // Up or down at either end is consumed so focus stays on the picked row; e.g. UP
                // at 0 gives -1. Other keys such as OK return false and reach the click listener.
                return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            }
            // Remove then insert shifts the rows between the two positions; e.g. A,B,C moving from
            // 1 to 0 becomes B,A,C.
            host.channels.add(to, host.channels.remove(from));
            host.focusedPosition = to;
            notifyItemMoved(from, to);
            // Rebinding both rows updates their rank numbers and the pick indicator.
            notifyItemChanged(from);
            notifyItemChanged(to);
            host.channelList.scrollToPosition(to);
            return true;
        });
    }

    /** Picks the channel up, or puts it down and stores the order. */
    public void toggleEdit(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (host.editMode) {
            host.editMode = false;
            host.refreshChannelIds();
            saveOrder();
        } else {
            host.editMode = true;
            host.focusedPosition = position;
        }
        // A full rebind is used because the indicator of any row may change.
        notifyDataSetChanged();
    }

    /** The screen whose channels are listed (the key listener's name for host). */
    public FavoriteChannelsFragment getFavoritesFragment() {
        return host;
    }

    /** Moves the channel one place and keeps the id list in step. */
    public void moveItem(int from, int to) {
        host.channels.add(to, host.channels.remove(from));
        host.refreshChannelIds();
        host.focusedPosition = to;
        notifyItemMoved(from, to);
    }

    /** Same as toggleEdit. */
    public void toggleReorder(int position) {
        toggleEdit(position);
    }

    public void saveOrder() {
        // The ids are copied on the calling thread so later moves don't alter a save already
        // queued.
        final ArrayList<Integer> ids = new ArrayList<>(host.channelIds);
        final AppDatabase database = AppDatabase.getInstance(host.requireContext());
        final SessionManager2 session = SessionManager2.getInstance(host.requireContext());
        final long userId = session.getUserId();
        final long playlistId = session.getPlaylistId();
        ORDER_EXECUTOR.execute(() -> {
            for (int i = 0; i < ids.size(); i++) {
                // Each channel's stored order is its index in the list.
                database.chaineFavoriteDao().updateOrder(ids.get(i), i, userId, playlistId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return host.channels.size();
    }
}
