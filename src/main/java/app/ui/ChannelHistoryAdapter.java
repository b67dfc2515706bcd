/*
 * Drives a recycler list whose first row is a header and whose other rows are channel-history
 * tiles. Each tile shows a name, logo, programme title, time range and progress bar. setChannels
 * builds the list, ListAdapter diffs it with DIFF_CALLBACK, and the bind methods use each
 * DownloadProgress result to decide what is visible and selected. A single-thread scheduler runs
 * VisibleChannelsTask every 60 seconds; it starts in the constructor, restarts on attach and stops
 * on detach. Tiles that receive PAYLOAD_PROGRESS_UPDATE refresh only their progress bar and
 * selection.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.customgroups.FocusDispatcher;
import app.ui.adapter.ItemLongClickListener;
import app.util.AppUtils;
import app.util.DownloadProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelHistoryAdapter extends androidx.recyclerview.widget.ListAdapter<Object, RecyclerView.ViewHolder> {
    public static final ItemDiffCallback DIFF_CALLBACK = new ItemDiffCallback(0);

    public PopupWindow popup;
    /**
     * Null whenever no update scheduler is running; startEpgUpdates and stopEpgUpdates are its
     * only writers here.
     */
    public ScheduledExecutorService scheduler;
    public OnChannelHistoryItemClickListener itemClickListener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ChannelSelectionListener historyCache;
    public VideoPlayerActivity_TV player;
    public RecyclerView recyclerView;
    public final AtomicBoolean updating = new AtomicBoolean(false);
    public final androidx.collection.LruCache logoCache = new androidx.collection.LruCache(20);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Out-of-range positions and null entries are ignored rather than throwing.
        if (position < 0 || position >= getCurrentList().size()) {
            return;
        }
        ListItem model = (ListItem) getCurrentList().get(position);
        if (model == null) {
            return;
        }

        // Header rows receive only listeners. A tile whose history item is null keeps whatever it
        // showed from its previous bind.
        if (holder instanceof RowViewHolder && model instanceof HeaderItem) {
            ((RowViewHolder) holder).itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(this, 1));
            ((RowViewHolder) holder).itemView.setOnFocusChangeListener(new FocusStyler(0));
        } else if (holder instanceof TileHolder && model instanceof ChannelRow) {
            ChannelHistoryItem item = ((ChannelRow) model).item;
            if (item != null) {
                bindChannel((TileHolder) holder, item);
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (position < 0 || position >= getCurrentList().size()) {
            return;
        }
        ListItem model = (ListItem) getCurrentList().get(position);
        if (model == null) {
            return;
        }

        if (holder instanceof TileHolder && model instanceof ChannelRow) {
            ChannelHistoryItem item = ((ChannelRow) model).item;
            if (item == null) {
                return;
            }

            // An empty payload list means a full rebind. Otherwise only the first
            // PAYLOAD_PROGRESS_UPDATE is handled before the loop stops, and if no payload matches,
            // the tile is fully rebound.
            if (payloads.isEmpty()) {
                bindChannel((TileHolder) holder, item);
            } else {
                boolean specificUpdateApplied = false;
                for (Object payload : payloads) {
                    if ("PAYLOAD_PROGRESS_UPDATE".equals(payload)) {
                        Context context = ((TileHolder) holder).itemView.getContext();
                        // Progress cannot be computed without a context, so the bar is hidden and
                        // the tile deselected.
                        if (context == null) {
                            ((TileHolder) holder).progressBar.setVisibility(View.GONE);
                            ((TileHolder) holder).itemView.setSelected(false);
                            specificUpdateApplied = true;
                            break;
                        }
                        DownloadProgress infos = DownloadProgress.compute(context, item.startTime, item.endTime);
                        // The bar shows only for an active, valid result, and the value is stored
                        // on the item as well as in the bar.
                        if (infos != null && infos.active && infos.isValid()) {
                            item.progress = infos.progress;
                            ((TileHolder) holder).progressBar.setProgress(item.progress);
                            ((TileHolder) holder).progressBar.setVisibility(View.VISIBLE);
                            ((TileHolder) holder).itemView.setSelected(true);
                        } else {
                            ((TileHolder) holder).progressBar.setVisibility(View.GONE);
                            ((TileHolder) holder).itemView.setSelected(false);
                        }
                        specificUpdateApplied = true;
                        break;
                    }
                }
                if (!specificUpdateApplied) {
                    bindChannel((TileHolder) holder, item);
                }
            }
        } else if (holder instanceof RowViewHolder && model instanceof HeaderItem) {
            ((RowViewHolder) holder).itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(this, 1));
            ((RowViewHolder) holder).itemView.setOnFocusChangeListener(new FocusStyler(0));
        }
    }

    /**
     * RecyclerView throws if setHasStableIds is called once observers are registered, so it is set
     * here. Updates start at once, even before the adapter is attached.
     */
    public ChannelHistoryAdapter(VideoPlayerActivity_TV player) {
        super(DIFF_CALLBACK);
        this.player = player;
        setHasStableIds(true);
        startEpgUpdates();
    }

    /**
     * Parses the programme's start and stop strings with pattern yyyyMMddHHmmss Z (fourteen
     * digits, then a numeric zone offset) into epoch milliseconds. The item changes only after
     * both parses succeed. Any failure, including a null programme, leaves title and times
     * untouched and is silently swallowed.
     */
    public static void updateProgramme(ChannelHistoryItem item, EPGEntity currentProgram) {
        try {
            SimpleDateFormat epgDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
            epgDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date startDate = epgDateFormat.parse(currentProgram.startTime);
            Date endDate = epgDateFormat.parse(currentProgram.stopTime);

            if (startDate != null && endDate != null) {
                long startTime = startDate.getTime();
                long endTime = endDate.getTime();

                item.title = currentProgram.title;
                item.startTime = startTime;
                item.endTime = endTime;

                Log.d("ChannelHistoryAdapter", "Programme mis à jour: " + item.title + ", Début: " + new Date(startTime).toString() + ", Fin: " + new Date(endTime).toString());
            }
        } catch (Exception e) {
        }
    }

    public final void bindChannel(TileHolder holder, ChannelHistoryItem item) {
        if (item == null) {
            return;
        }
        ChaineTVEntity channel = item.channel;
        if (channel == null) {
            return;
        }

        // The player activity is preferred as context for Glide and time formatting; the tile's
        // own context is the fallback.
        Context context = this.player != null ? this.player : holder.itemView.getContext();

        holder.nameView.setText(channel.getDisplayName());

        // The image is loaded from channel.streamUrl. The placeholder covers loading, load errors
        // and a null or empty URL.
        String logoUrl = channel.streamUrl;
        if (logoUrl != null && !logoUrl.isEmpty()) {
            com.bumptech.glide.Glide.with(context)
                    .load(channel.streamUrl)
                    .placeholder(R.drawable.programguide_icon_placeholder)
                    .error(R.drawable.programguide_icon_placeholder)
                    .into(holder.logoView);
        } else {
            holder.logoView.setImageResource(R.drawable.programguide_icon_placeholder);
        }

        String programTitle = item.title;
        holder.programView.setText(programTitle);

        long startTime = item.startTime;
        long endTime = item.endTime;

        // One DownloadProgress result drives the time range, the progress bar and the selected
        // state; a null or invalid result hides both the time and the bar.
        DownloadProgress infos = DownloadProgress.compute(context, startTime, endTime);
        if (infos != null && infos.isValid()) {
            // The holder's formatter and builder are reused across binds, so each bind resets the
            // time zone and empties the builder.
            SimpleDateFormat timeFormat = holder.timeFormat;
            timeFormat.setTimeZone(TimeZone.getDefault());

            StringBuilder sb = holder.timeBuilder;
            sb.setLength(0);

            String formattedStartTime = AppUtils.formatTimeWithOffset(context, startTime, timeFormat);
            String formattedEndTime = AppUtils.formatTimeWithOffset(context, endTime, timeFormat);
            sb.append(formattedStartTime).append(" - ").append(formattedEndTime);
            holder.timeView.setText(sb.toString());
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        if (infos != null && infos.isValid()) {
            if (infos.active) {
                item.progress = infos.progress;
                holder.progressBar.setProgress(item.progress);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // A hidden bar is reset to 0 so a recycled tile does not carry a previous
                // channel's value.
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
        }

        holder.itemView.setSelected(infos != null && infos.active);

        // Listeners are recreated on each bind so they capture the item the recycled tile now
        // shows.
        holder.itemView.setOnClickListener(new ChannelDeleteClickListener(this, item, 0));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, item, 1));
        holder.itemView.setOnFocusChangeListener(new FocusDispatcher(holder, 5));
    }

    @Override
    public final int getItemCount() {
        return getCurrentList().size();
    }

    @Override
    public final long getItemId(int position) {
        if (position < 0 || position >= getCurrentList().size()) {
            return RecyclerView.NO_ID;
        }
        ListItem item = (ListItem) getCurrentList().get(position);
        if (item instanceof HeaderItem) {
            return -1;
        }
        if (item instanceof ChannelRow) {
            ChannelHistoryItem historyItem = ((ChannelRow) item).item;
            if (historyItem != null && historyItem.channel != null) {
                return historyItem.channel.channelId;
            }
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemViewType(int position) {
        // Out-of-range or null entries report type 1. onCreateViewHolder treats this like every
        // non-zero type and inflates a channel tile.
        if (position < 0 || position >= getCurrentList().size()) {
            return 1;
        }
        ListItem item = (ListItem) getCurrentList().get(position);
        return item != null ? item.getViewType() : 1;
    }

    public final void dismissPopup() {
        // The reference is cleared only after a showing popup is dismissed; a popup that is not
        // showing stays referenced.
        if (this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    /**
     * The header always comes first and channel rows are capped at ten: 15 entries give 11 list
     * items, and an empty list gives just the header. Each element in range must be a
     * ChannelHistoryItem, or the cast throws.
     */
    public final void setChannels(ArrayList channels) {
        ArrayList items = new ArrayList();
        items.add(new HeaderItem());

        if (!channels.isEmpty()) {
            int count = Math.min(channels.size(), 10);
            for (int i = 0; i < count; i++) {
                items.add(new ChannelRow((ChannelHistoryItem) channels.get(i)));
            }
        }
        submitList(items);
    }

    public final void startEpgUpdates() {
        // Stopping first keeps a single scheduler alive when this runs again, as it does on attach
        // after the constructor has already started one.
        stopEpgUpdates();

        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        long initialDelay = 0;
        long delay = 60;
        TimeUnit unit = TimeUnit.SECONDS;

        Runnable updateTask = new VisibleChannelsTask(this, 0);
        // Runs immediately and then at a fixed 60 second rate. A slow run delays the next one
        // rather than overlapping it.
        scheduler.scheduleAtFixedRate(updateTask, initialDelay, delay, unit);
        Log.d("ChannelHistoryAdapter", "Executor de mise à jour EPG/Progression démarré.");
    }

    public final void stopEpgUpdates() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow interrupts a running update and drops queued ones. Nulling the field
            // lets the next start create a fresh executor.
            scheduler.shutdownNow();
            scheduler = null;
            Log.d("ChannelHistoryAdapter", "Executor de mise à jour EPG/Progression arrêté.");
        }
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        startEpgUpdates();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(player).inflate(R.layout.clear_history_item, parent, false);
            return new RowViewHolder(view);
        }
        View view = LayoutInflater.from(player).inflate(R.layout.channel_history_item, parent, false);
        return new TileHolder(view);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching stops the periodic work, and it resumes only if the adapter is attached again.
        stopEpgUpdates();
        this.recyclerView = null;
    }

    public void setOnChannelHistoryItemClickListener(OnChannelHistoryItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
