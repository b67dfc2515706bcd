/*
 * A single RxJava Consumer whose integer mode picks which films-screen result it handles: a page
 * of films, a total count, a failure, a chosen group or the end of a group load. It reads and
 * writes FilmsActivity fields directly, so the activity and these modes share pageIndex,
 * pendingScrollPosition, canLoadMore and the two in-progress flags. The argument is cast
 * differently in each mode, so each mode must receive a List, an Integer or a GroupEntity as it
 * expects, or a ClassCastException follows.
 */
package app.ui;

import io.reactivex.rxjava3.functions.Consumer;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.List;

public final class FilmsLoadCallback implements Consumer {
    public final FilmsActivity activity;
    public final int mode;

    public FilmsLoadCallback(FilmsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(Object arg) {
        switch (mode) {
            case 0:
                FilmsActivity activity = this.activity;
                List items = (List) arg;
                if (!items.isEmpty()) {
                    activity.adapter.addItems(items);
                    activity.pendingItems.addAll(items);
                    // pageIndex counts the items loaded so far, and pendingScrollPosition holds
                    // the total set by mode 7 or 9. For example, 40 loaded plus 20 new against a
                    // total of 100 gives 60, so canLoadMore stays true.
                    activity.pageIndex = activity.pageIndex + items.size();
                    activity.canLoadMore = activity.pageIndex < activity.pendingScrollPosition;
                    if (activity.pageIndex >= activity.pendingScrollPosition) {
                        activity.canLoadMore = false;
                    }
                    // Clamps the last loaded index into the adapter's range: pageIndex 60 with 60
                    // adapter items gives 59, and an empty adapter gives 0.
                    int focusIdx = Math.max(0, Math.min(activity.pageIndex - 1, Math.max(activity.adapter.items.size() - 1, 0)));
                    activity.updatePositionText(focusIdx);
                    if (activity.canLoadMore && activity.recyclerView2 != null) {
                        // canScrollVertically(1) is false when the list cannot scroll further
                        // down, and FilmsUiTask2 code 22 is queued only in that case.
                        boolean notScrollingDown = !activity.recyclerView2.canScrollVertically(1);
                        if (notScrollingDown) activity.recyclerView2.post(new FilmsUiTask2(activity, 22));
                    }
                } else {
                    // An empty page is treated as the end of the data.
                    activity.canLoadMore = false;
                }
                activity.loadInProgress = false;
                break;
            case 1:
                this.activity.loadInProgress = false;
                break;
            case 3:
                FilmsActivity activity4 = this.activity;
                activity4.emptyMessageText.setText(activity4.getString(R.string.btn_erreur_lors_du_chargement_des_donnees));
                activity4.emptyMessageText.setVisibility(View.VISIBLE);
                activity4.recyclerView2.setVisibility(View.GONE);
                break;
            case 7:
                FilmsActivity activity2 = this.activity;
                // Modes 7 and 9 store the same Integer total. Mode 9 also checks that the list
                // exists and cannot scroll down before posting, while mode 7 posts whenever
                // gridMode is false.
                Integer count = (Integer) arg;
                activity2.pendingScrollPosition = count;
                activity2.canLoadMore = activity2.pageIndex < activity2.pendingScrollPosition;
                activity2.updatePositionText(0);
                if (!activity2.gridMode && activity2.canLoadMore) {
                    activity2.recyclerView2.post(new FilmsUiTask2(activity2, 22));
                }
                break;
            case 8:
                this.activity.canLoadMore = false;
                break;
            case 9:
                FilmsActivity activity3 = this.activity;
                Integer count3 = (Integer) arg;
                activity3.pendingScrollPosition = count3.intValue();
                activity3.canLoadMore = activity3.pageIndex < activity3.pendingScrollPosition;
                activity3.updatePositionText(0);
                if (!activity3.gridMode && activity3.canLoadMore && activity3.recyclerView2 != null) {
                    boolean notScrollingDown = !activity3.recyclerView2.canScrollVertically(1);
                    if (notScrollingDown) activity3.recyclerView2.post(new FilmsUiTask2(activity3, 22));
                }
                break;
            case 10:
                this.activity.canLoadMore = false;
                break;
            case 2:
            case 6: {
                // Modes 2 and 6 receive the group chosen in the drawer's group list; ProfileTask kind 0
                // asks for the parental PIN first when the group is locked.
                GroupEntity group = (GroupEntity) arg;
                String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
                new ProfileTask(this.activity, group, group.getId(), name).run();
                break;
            }
            default:
                // Covers every mode not listed above. The flag is cleared first, and then a reload
                // requested while a load was running is replayed once, so all requests made during
                // one load merge into a single reload.
                FilmsActivity activity5 = this.activity;
                activity5.loadingInProgress = false;
                if (activity5.reloadRequested) {
                    activity5.reloadRequested = false;
                    activity5.loadGroupData();
                }
                break;
        }
    }
}
