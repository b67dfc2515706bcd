/*
 * Copies EPG programme data onto the channel entries the favourites adapter already holds, and
 * notifies only the rows whose title or start time changed. Each incoming channel is matched to
 * the adapter's entry by channelId. Its EPG is then looked up in the map by the entry's tvgId, and
 * the entry is changed in place before its row is refreshed. Both modes share this path; the
 * non-zero mode also logs positions that fall outside the adapter and logs when nothing changed.
 */
package app.ui;

import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Applies loaded EPG data to the channel items of the favourites panel and
 * refreshes only the adapter rows whose programme information changed.
 * Mode 0 is the silent refresh; any other mode is the detailed (phase 2) load,
 * which also logs invalid adapter positions.
 */
public final class ChannelEpgUpdater implements Runnable {

    public final FavoritesPanelManager holder;
    /**
     * Channels that carry new data. Only their channelId is read; the values applied come from the
     * adapter's own entries and from epgByChannel.
     */
    public final ArrayList channels;
    /**
     * EPG entries keyed by tvgId. A missing key makes the entry fall back to the unavailable
     * placeholders.
     */
    public final HashMap epgByChannel;
    public final int mode;

    public ChannelEpgUpdater(FavoritesPanelManager holder, ArrayList channels, HashMap epgByChannel, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.channels = channels;
        this.epgByChannel = epgByChannel;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            VideoPlayerActivity_TV activity = holder.activity;
            // The task can run while the activity is finishing or before the adapter is set. In
            // that case nothing is updated.
            if (activity.isFinishing() || activity.isDestroyed() || holder.adapter == null) return;
            FavoritesAdapter adapter = holder.adapter;
            boolean updatedAny = false;
            // Entries are taken from the adapter's current list, so the objects changed below are
            // the same ones the adapter displays.
            ArrayList<ChannelEntry2> currentEntries = FavoritesPanelManager.unwrapChannels((java.util.List) adapter.getCurrentList());
            for (ChannelEntry2 newData : (ArrayList<ChannelEntry2>) this.channels) {
                // Find the actual entry in the list gérée by l'adaptateur
                ChannelEntry2 actualEntry = null;
                int actualEntryIndex = -1;
                // Linear search by channelId. With n incoming channels and m entries the cost is n
                // times m comparisons, and channels no longer shown are skipped.
                for (int i = 0; i < currentEntries.size(); i++) {
                    if (currentEntries.get(i).channel.channelId == newData.channel.channelId) {
                        actualEntry = currentEntries.get(i);
                        actualEntryIndex = i;
                        break;
                    }
                }

                if (actualEntry != null) {
                    String channelTvgIdForLog = actualEntry.channel.tvgId;
                    EPGEntity epg = (EPGEntity) this.epgByChannel.get(channelTvgIdForLog);
                    boolean changed = false;
                    if (epg != null) {
                        String oldTitle = actualEntry.title;
                        long oldTime = actualEntry.startTime;
                        actualEntry.applyEpg(epg); // Applique l'EPG aux données de l'entrée de l'adaptateur
                        // Only a change of title or start time counts. For example, reapplying the
                        // same programme leaves both equal, and no row is refreshed.
                        if (!Objects.equals(oldTitle, actualEntry.title) || oldTime != actualEntry.startTime) {
                           changed = true;
                        }
                    } else {
                        // Si aucun EPG ne peut être appliqué, s'assurer que les placeholders par défaut sont là
                        if (!activity.getString(R.string.text_information_non_disponible).equals(actualEntry.title) || actualEntry.startTime != 0L) {
                             actualEntry.applyEpg(null); // Ceci définira à nouveau les données de l'EPG indisponible
                             changed = true;
                        }
                    }

                    if (changed) {
                        // Notify the adapter to update this item.
                        // If the adapter has headers, the position might need offsetting.
                        int adapterPosition = actualEntryIndex;
                        // When the row at position 0 has view type 0, every entry sits one row
                        // lower: entry index 2 is notified at position 3.
                        if (adapter.getItemViewType(0) == 0) {
                            adapterPosition += 1; // Ajuster pour l'en-tête
                        }
                        // Out-of-range positions, such as the last entry shifted past
                        // getItemCount, are dropped here without logging; the other mode logs
                        // them.
                        if (adapterPosition >= 0 && adapterPosition < adapter.getItemCount()) {
                            adapter.notifyItemChanged(adapterPosition);
                            updatedAny = true;
                        }
                    }
                }
            }
            if (updatedAny) {
                Log.d("ChannelFavManager", "[PERF] EPG silencieux: mises à jour appliquées");
            }
            break;
        }
        default: {
            VideoPlayerActivity_TV activity = holder.activity;
            if (activity.isFinishing() || activity.isDestroyed() || holder.adapter == null) return;
            FavoritesAdapter adapter = holder.adapter;
            boolean itemsActuallyChanged = false;
            ArrayList<ChannelEntry2> currentEntries = FavoritesPanelManager.unwrapChannels((java.util.List) adapter.getCurrentList());

            // Same matching and update steps as mode 0, applied to the detailed EPG map.
            for (ChannelEntry2 channelWithDetailedEpg : (ArrayList<ChannelEntry2>) this.channels) {
                ChannelEntry2 actualEntry = null;
                int actualEntryIndex = -1;
                for (int i = 0; i < currentEntries.size(); i++) {
                    if (currentEntries.get(i).channel.channelId == channelWithDetailedEpg.channel.channelId) {
                        actualEntry = currentEntries.get(i);
                        actualEntryIndex = i;
                        break;
                    }
                }

                if (actualEntry != null) {
                    ChaineTVEntity entity = actualEntry.channel;
                    EPGEntity epgMapEntry = (EPGEntity) this.epgByChannel.get(entity.tvgId);
                    boolean changed = false;
                    if (epgMapEntry != null) {
                        String oldTitle = actualEntry.title;
                        long oldTime = actualEntry.startTime;
                        actualEntry.applyEpg(epgMapEntry);
                        if (!Objects.equals(oldTitle, actualEntry.title) || oldTime != actualEntry.startTime) {
                            changed = true;
                        }
                    } else {
                        if (!activity.getString(R.string.text_information_non_disponible).equals(actualEntry.title) || actualEntry.startTime != 0L) {
                            actualEntry.applyEpg(null);
                            changed = true;
                        }
                    }

                    if (changed) {
                        int adapterPosition = actualEntryIndex;
                        if (adapter.getItemViewType(0) == 0) { // L'adaptateur a un en-tête
                            adapterPosition += 1;
                        }
                        if (adapterPosition >= 0 && adapterPosition < adapter.getItemCount()) {
                            adapter.notifyItemChanged(adapterPosition);
                            itemsActuallyChanged = true;
                        } else {
                            // Logged with the channel's display name, so a mismatch between the
                            // entry list and the adapter's rows can be traced.
                            Log.e("ChannelFavManager", "Phase 2: Position adaptateur invalide (" + adapterPosition + ") pour " + entity.getDisplayName());
                        }
                    }
                }
            }
            // Logged only when no row was notified, which includes the case where every changed
            // row had an invalid position.
            if (!itemsActuallyChanged) {
                 Log.d("ChannelFavManager", "Phase 2: EPG détaillés chargés, aucun changement majeur détecté pour les items (ou déjà à jour avec placeholders).");
            }
            break;
        }
        }
    }
}
