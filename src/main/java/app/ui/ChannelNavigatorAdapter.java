/*
 * Drives a TV channel list in a RecyclerView, where each ChaineTVEntity row gets a name, a logo,
 * an icon toggled by the channel number, and click, focus and key listeners. One selected row is
 * tracked by index in selectedPosition. setSelectedPosition changes it, posts
 * NavigatorPositionTask work for the old and new rows, then scrolls to the new one.
 * scrollToPosition focuses an on-screen holder through StickyFocusLinearLayoutManager, or posts
 * the work to the RecyclerView for later. The RecyclerView reference is set on attach and cleared
 * on detach, and every scroll path returns early while it is null.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.customgroups.FocusChangeListener;
import app.customgroups.MultiClickListener;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import java.util.List;

/**
 * Adaptateur pour le navigateur de chaînes TV.
 */
public final class ChannelNavigatorAdapter extends ListAdapter {

    /**
     * Context for inflating rows and for Glide requests; hostActivity is a second reference taken
     * from the same constructor.
     */
    public final VideoPlayerActivity_TV activity;

    public final VideoPlayerActivity_TV hostActivity;
    /**
     * Adapter index of the selected channel, or -1 for none; full binds and payload binds both
     * compare against it.
     */
    public int selectedPosition = -1;
    public long selectedId = -1;
    /**
     * Main-looper handler whose whole queue, pendingScroll included, is emptied on detach.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public RecyclerView recyclerView;
    public androidx.activity.o_2 pendingScroll;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChannel((ChannelViewHolder) holder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List list) {
        ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
        // An empty payload list means a full rebind.
        if (list.isEmpty()) {
            bindChannel(channelViewHolder, position);
        } else if (list.contains("SELECTION_CHANGED")) {
            channelViewHolder.setSelectedState(position == this.selectedPosition);
        } else {
            // Any other payload goes to the base adapter, which falls back to the two-argument
            // onBindViewHolder, that is a full bind.
            super.onBindViewHolder(channelViewHolder, position, list);
        }
    }

    public ChannelNavigatorAdapter(VideoPlayerActivity_TV activity, ItemDiffCallback diffCallback, VideoPlayerActivity_TV hostActivity) {
        super(diffCallback);
        this.activity = activity;
        this.hostActivity = hostActivity;
    }

    @Override
    public final void onCurrentListChanged(java.util.List previousList, java.util.List currentList) {
        // The selection is stored as an index, not as an item, so after a new list is submitted
        // the same index is scrolled to even if another channel now sits there.
        int position = this.selectedPosition;
        if (position != -1) {
            scrollToPosition(position);
        }
    }

    public final void focusItem(ChannelViewHolder holder) {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        // With any other layout manager focusing is skipped entirely.
        if (!(layoutManager instanceof StickyFocusLinearLayoutManager)) {
            return;
        }
        int bindingAdapterPosition = holder.getBindingAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, returned when the holder is no longer bound to an item.
        if (bindingAdapterPosition == -1) {
            return;
        }
        ((StickyFocusLinearLayoutManager) layoutManager).scrollToPositionWithFocus(this.recyclerView, bindingAdapterPosition);
    }

    public final ChaineTVEntity getChannel(int position) {
        // Out-of-range positions return null instead of throwing, so callers must handle null.
        if (position >= 0 && position < getCurrentList().size()) {
            return (ChaineTVEntity) getItem(position);
        }
        return null;
    }

    /** The navigator's name for {@link #getChannel(int)}. */
    public final ChaineTVEntity getChannelAt(int position) {
        return getChannel(position);
    }

    public final void scrollToPosition(int position) {
        if (this.recyclerView == null || position == -1) {
            return;
        }
        // A holder exists only for a row that is currently laid out.
        RecyclerView.ViewHolder viewHolderForAdapterPosition = this.recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolderForAdapterPosition instanceof ChannelViewHolder) {
            focusItem((ChannelViewHolder) viewHolderForAdapterPosition);
        } else {
            // The row is off screen or not laid out yet, so the position is handed to a task
            // posted on the RecyclerView's queue instead of focusing now.
            this.recyclerView.post(new NavigatorPositionTask(this, position, 0));
        }
    }

    public final void bindChannel(ChannelViewHolder holder, int position) {
        ChaineTVEntity channel = (ChaineTVEntity) getItem(position);
        boolean selected = true;
        String displayName = channel.getDisplayName();
        holder.nameView.setText(displayName);
        if (holder.timeshiftIcon != null) {
            // The icon is shown only for a channel number above zero; layouts without that view
            // skip this step.
            holder.timeshiftIcon.setVisibility(channel.getNumber().intValue() > 0 ? View.VISIBLE : View.GONE);
        }
        // selected ends up true only for the row at selectedPosition.
        if (position != selectedPosition) {
            selected = false;
        }
        holder.setSelectedState(selected);
        // The placeholder and the error image are the same channel icon, so a missing or failing
        // logo looks like one still loading.
        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(activity).load(channel.streamUrl).placeholder(R.drawable.ic_channels).error(R.drawable.ic_channels);
        request.into(holder.logoView);
        // Listeners are replaced on every full bind so they capture the holder currently showing
        // this row.
        holder.itemView.setOnClickListener(new MultiClickListener(this, holder, 7));
        holder.itemView.setOnFocusChangeListener(new FocusChangeListener(this, holder, 1));
        holder.itemView.setOnKeyListener(new KeyListener(this, holder, 0));
    }

    public final void setSelectedPosition(int position) {
        int oldPosition = this.selectedPosition;
        // Covers an unchanged position and any value below -1. Example: old 3 and new -5 clear the
        // selection and post a task for row 3; new equal to old returns at once.
        if (position == oldPosition || position < -1) {
            if (position >= -1 || oldPosition == -1) {
                return;
            }
            this.selectedPosition = -1;
            new Handler(Looper.getMainLooper()).post(new NavigatorPositionTask(this, oldPosition, 1));
            return;
        }
        // A position past the end clears any existing selection and posts a task for the old row,
        // without selecting anything.
        if (position >= getCurrentList().size()) {
            if (oldPosition != -1) {
                this.selectedPosition = -1;
                new Handler(Looper.getMainLooper()).post(new NavigatorPositionTask(this, oldPosition, 2));
                return;
            }
            return;
        }
        // For -1 with a selection set, this path also stores -1 and posts tasks for the old row
        // and for -1, and the scroll below is skipped.
        this.selectedPosition = position;
        if (oldPosition != -1) {
            new Handler(Looper.getMainLooper()).post(new NavigatorPositionTask(this, oldPosition, 3));
        }
        new Handler(Looper.getMainLooper()).post(new NavigatorPositionTask(this, this.selectedPosition, 4));
        Log.d("ChannelNavigatorAdapter", "setSelectedPosition: Nouvelle position = " + position);
        if (selectedPosition != -1) {
            scrollToPosition(selectedPosition);
        }
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so the scroll and focus helpers can reach the list and its layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_channel_tv_navigator, parent, false);
        ChannelViewHolder channelViewHolder = new ChannelViewHolder(view);
        channelViewHolder.logoView = (ImageView) view.findViewById(R.id.channel_logo);
        TextView nameView = (TextView) view.findViewById(R.id.channel_name);
        channelViewHolder.nameView = nameView;
        channelViewHolder.timeshiftIcon = (ImageView) view.findViewById(R.id.timeshift_icon);
        // Marquee ellipsizing needs single-line, horizontally scrolling text, so all three
        // settings go together.
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setHorizontallyScrolling(true);
        nameView.setSingleLine(true);
        return channelViewHolder;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears the reference only if it belongs to this RecyclerView, so a detach from some
        // other list does not drop the current one.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
        if (this.pendingScroll != null) {
            this.handler.removeCallbacks(this.pendingScroll);
            this.pendingScroll = null;
        }
        // This clears only this.handler; setSelectedPosition posts through separate Handler
        // instances, so those tasks are not in this queue.
        this.handler.removeCallbacksAndMessages(null);
    }
}
