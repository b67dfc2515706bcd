/*
 * Applies the result of a count reload to the films screen. The result is a Pair of two
 * ConcurrentHashMaps. They are compared with the maps and six counters saved before the load,
 * which produces the set of group ids whose counts changed. The main film adapter then either
 * refreshes fully or redraws only those ids on the UI thread. The groups adapter either takes the
 * new maps through updateCounts or gets one item notification per changed id. Finally the loading
 * flags are reset and any reload queued during the load is started.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.functions.Consumer;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class FilmsUpdateConsumer implements Consumer {
    public final FilmsActivity activity;
    public final HashMap previousFirst;
    public final HashMap previousSecond;
    public final int savedG;
    public final int savedH;
    public final int savedI;
    public final int savedJ;
    public final int savedK;
    public final int savedL;

    public FilmsUpdateConsumer(FilmsActivity activity, HashMap previousFirst, HashMap previousSecond, int savedG, int savedH, int savedI, int savedJ, int savedK, int savedL) {
        this.activity = activity;
        this.previousFirst = previousFirst;
        this.previousSecond = previousSecond;
        this.savedG = savedG;
        this.savedH = savedH;
        this.savedI = savedI;
        this.savedJ = savedJ;
        this.savedK = savedK;
        this.savedL = savedL;
    }

    @Override
    public final void accept(Object obj) {
        FilmsUpdateConsumer consumer = this;
        FilmsActivity a = consumer.activity;
        HashMap pF = consumer.previousFirst;
        HashMap pS = consumer.previousSecond;
        int sG = consumer.savedG;
        int sH = consumer.savedH;
        int sI = consumer.savedI;
        int sJ = consumer.savedJ;
        int sK = consumer.savedK;
        int sL = consumer.savedL;

        Pair result = (Pair) obj;
        DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
        a.getClass();

        // result.first is compared against previousFirst, and result.second against
        // previousSecond.
        ConcurrentHashMap mapA = (ConcurrentHashMap) result.first;
        ConcurrentHashMap mapB = (ConcurrentHashMap) result.second;

        HashSet changedIds = new HashSet();
        changedIds.addAll(FilmsActivity.changedGroupIds(pF, mapA));
        changedIds.addAll(FilmsActivity.changedGroupIds(pS, mapB));

        // Three reserved ids mark counter changes: -2 for the totals, -1 for favourites and -1000
        // for recents. Current values are clamped at 0 before comparing. For example, a saved 0
        // against an AppCache value of -1 is not a change.
        if (sG != Math.max(0, AppCache.totalFilms) || sH != Math.max(0, AppCache.totalSeries)) {
            changedIds.add(-2L);
        }
        if (sI != Math.max(0, AppCache.favoriteFilms) || sJ != Math.max(0, AppCache.favoriteSeries)) {
            changedIds.add(-1L);
        }
        if (sK != Math.max(0, AppCache.recentFilms) || sL != Math.max(0, AppCache.recentSeries)) {
            changedIds.add(-1000L);
        }

        RecyclerView rv = a.recyclerView;
        if (rv != null && rv.getAdapter() instanceof FilmsAdapter) {
            FilmsAdapter adapter = (FilmsAdapter) a.recyclerView.getAdapter();
            if (adapter != null) {
                // An empty set triggers a full refresh, while a non-empty set redraws only the
                // listed ids.
                if (changedIds.isEmpty()) {
                    adapter.refresh();
                } else if (changedIds.isEmpty()) {
                    adapter.refresh();
                } else {
                    UiPostRunnable r = new UiPostRunnable(adapter, changedIds, 0);
                    Context ctx = adapter.activity;
                    // The redraw goes through runOnUiThread when the adapter's context is an
                    // Activity. Otherwise it runs on the current thread.
                    if (ctx instanceof Activity) {
                        ((Activity) ctx).runOnUiThread(r);
                    } else {
                        r.run();
                    }
                }
            }
        }
        FilmsAdapter ga = a.groupsAdapter;
        if (a.groupsAdapter != null) {
            // Even when no ids changed, the new maps are still handed to the groups adapter.
            if (changedIds.isEmpty()) {
                a.groupsAdapter.updateCounts(mapA, mapB);
            } else {
                ga.getClass();
                if (changedIds.isEmpty()) {
                    ga.updateCounts(null, null);
                } else {
                    Iterator it = changedIds.iterator();
                    while (it.hasNext()) {
                        Long idObj = (Long) it.next();
                        if (idObj != null) {
                            int index = ga.indexOfId(idObj.longValue());
                            // An id with no matching row, meaning indexOfId returns a negative
                            // value, is skipped.
                            if (index >= 0) {
                                ga.notifyItemChanged(index);
                            }
                        }
                    }
                }
            }
        }

        a.countsPreloaded = true;
        a.loadingInProgress = false;
        // A reload requested during the load was held until now. The flags are reset first, so
        // loadGroupData starts from the finished state.
        if (a.reloadRequested) {
            a.reloadRequested = false;
            a.loadGroupData();
        }
    }
}
