/*
 * Runs one of two jobs chosen by action, on an owner whose type depends on that action. Action 0
 * queries favourites through a FavoritesPanelManager and logs the query time and count. It then
 * posts a FavoritesLoadTask to the main looper, carrying the slot and requestId. Any other action
 * clears a PendingRequestHolder's pending request, but only while its id and slot still match.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class ChannelFavTask implements Runnable {
    /**
     * Selects the job in run and also decides which type owner is cast to; an owner of the wrong
     * type for the action throws ClassCastException.
     */
    public final int action;
    public final Object owner;
    public final int slot;
    public final long requestId;

    public ChannelFavTask(Object owner, int slot, int action, long requestId) {
        this.action = action;
        this.owner = owner;
        this.slot = slot;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Chargement des favoris depuis la base, puis remise au thread principal
                FavoritesPanelManager this_ = (FavoritesPanelManager) owner;
                long dbStartTime = System.currentTimeMillis();
                ArrayList channels = FavoritesPanelManager.wrapChannels(this_.queryFavorites());
                long dbEndTime = System.currentTimeMillis();
                Log.d("ChannelFavManager", "[PERF] Chargement initial favoris (base): " + (dbEndTime - dbStartTime) + "ms, nb favoris: " + channels.size());
                new Handler(Looper.getMainLooper()).post(new FavoritesLoadTask(this_, channels, slot, requestId));
                return;
            }
            default: {
                // Annule la requête en attente si elle correspond toujours à celle-ci
                PendingRequestHolder holder = (PendingRequestHolder) owner;
                // Both checks keep an older task from cancelling a newer request. With pending id
                // 7 in slot 2, a task for id 6 or for slot 3 leaves it untouched.
                if (holder.pendingRequestId == requestId && holder.pendingSlot == slot) {
                    holder.pendingRequestId = -1L;
                }
                return;
            }
        }
    }
}
