/*
 * Runs one of four jobs for a FavoritesPanelManager, picked by action. Action 0 compares a new
 * channel list with the adapter's current list, resubmits it only when it differs, and then queues
 * action 2 through the manager's scheduler. Actions 1 and 2 build a distinct list from the items,
 * call loadEpgForChannels on the running thread, and post a ChannelEpgUpdater to the main Looper.
 * Any other action submits the list and switches between the empty message and the recycler. Every
 * branch skips the UI work once the activity is finishing or destroyed.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Tâches du FavoritesPanelManager (rafraîchissement de la liste et
 * chargement de l'EPG associé), sélectionnées par action dans run().
 */
public final class ChannelListUpdateTask implements Runnable {
    /**
     * Selects the branch in run(); 0, 1 and 2 have their own cases, and every other value takes
     * the default branch.
     */
    public final int action;
    public final FavoritesPanelManager owner;
    /**
     * Raw list; action 0 casts its elements to ChannelEntry2 and reads channel.channelId.
     */
    public final ArrayList items;

    public ChannelListUpdateTask(FavoritesPanelManager owner, ArrayList items, int action) {
        this.action = action;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                FavoritesPanelManager fm2 = owner;
                ArrayList newList2 = items;
                if (!fm2.activity.isFinishing() && !fm2.activity.isDestroyed()) {
                    // The adapter's list is unwrapped first so that both lists hold the same
                    // element type for the id comparison below.
                    ArrayList oldList2 = FavoritesPanelManager.unwrapChannels((java.util.List) fm2.adapter.getCurrentList());
                    // Lists of different sizes always count as changed; only equal sizes are
                    // compared position by position. For example, old ids [5, 7] and new ids [5,
                    // 8] differ at index 1, so the new list is resubmitted.
                    boolean sameOrder = oldList2.size() == newList2.size();
                    if (sameOrder) {
                        for (int i = 0; i < oldList2.size(); i++) {
                            if (((ChannelEntry2) oldList2.get(i)).channel.channelId != ((ChannelEntry2) newList2.get(i)).channel.channelId) {
                                sameOrder = false;
                                break;
                            }
                        }
                    }
                    // On a change, an empty new list hides the panel only if it is visible; a
                    // non-empty one is submitted and its EPG loaded. An empty list with a hidden
                    // panel is submitted and nothing more happens.
                    if (!sameOrder) {
                        fm2.adapter.submitItems(newList2);
                        if (newList2.isEmpty() && fm2.isVisible()) {
                            fm2.hidePanel();
                        } else if (!newList2.isEmpty()) {
                            fm2.scheduler.execute(new ChannelListUpdateTask(fm2, newList2, 2));
                        }
                    } else if (!oldList2.isEmpty()) {
                        ArrayList copiedList = new ArrayList(oldList2);
                        fm2.scheduler.execute(new ChannelListUpdateTask(fm2, copiedList, 2));
                    }
                }
                break;
            }
            case 1: {
                FavoritesPanelManager fm4 = owner;
                ArrayList newList1 = items;
                if (!newList1.isEmpty()) {
                    if (!fm4.activity.isFinishing() && !fm4.activity.isDestroyed()) {
                        // Differs from action 2 only in the ResultMapper argument (2 instead of 0)
                        // and the ChannelEpgUpdater mode (1 instead of 0).
                        List channelIds = (List) newList1.stream()
                                .map(new ResultMapper(2))
                                .filter(new NonNullFilter(0))
                                .distinct().collect(Collectors.toList());
                        // loadEpgForChannels runs synchronously on this task's thread; only its
                        // result is handed to the main thread.
                        HashMap epgMap = fm4.loadEpgForChannels(channelIds);
                        new Handler(Looper.getMainLooper()).post(new ChannelEpgUpdater(fm4, newList1, epgMap, 1));
                    }
                }
                break;
            }
            case 2: {
                FavoritesPanelManager fm3 = owner;
                ArrayList newList = items;
                if (!newList.isEmpty()) {
                    if (!fm3.activity.isFinishing() && !fm3.activity.isDestroyed()) {
                        List channelIds = (List) newList.stream()
                                .map(new ResultMapper(0))
                                .filter(new NonNullFilter(0))
                                .distinct().collect(Collectors.toList());
                        HashMap epgMap = fm3.loadEpgForChannels(channelIds);
                        new Handler(Looper.getMainLooper()).post(new ChannelEpgUpdater(fm3, newList, epgMap, 0));
                    }
                }
                break;
            }
            default: {
                FavoritesPanelManager fm = owner;
                ArrayList newList0 = items;
                if (!fm.activity.isFinishing() && !fm.activity.isDestroyed()) {
                    fm.adapter.submitItems(newList0);
                    // The refreshing flag is set and the pending-refresh flag cleared before the
                    // visibility switch below.
                    fm.setRefreshing(true);
                    fm.setPendingFavoritesRefresh(false);
                    // An empty list shows the empty message and hides the recycler, and a
                    // non-empty list does the reverse; each view is null-checked because either
                    // may be absent.
                    if (newList0.isEmpty()) {
                        View v = fm.emptyMessage;
                        if (v != null) v.setVisibility(View.VISIBLE);
                        View rv = fm.recyclerView;
                        if (rv != null) rv.setVisibility(View.GONE);
                    } else {
                        View v2 = fm.emptyMessage;
                        if (v2 != null) v2.setVisibility(View.GONE);
                        View rv2 = fm.recyclerView;
                        if (rv2 != null) rv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The pending-refresh flag is cleared even when the activity is going away, so
                    // it does not stay set.
                    fm.setPendingFavoritesRefresh(false);
                }
                break;
            }
        }
    }
}
