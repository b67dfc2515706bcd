/*
 * Applies the outcome of the grouped view's query to FilmsActivity. One class handles success and
 * failure by kind. On success it writes the rows into the activity's shared allItems list and
 * redraws categoryAdapter.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;
import com.oscar.flix.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Result of the grouped view's query on the main thread: kind 0 shows the rows, kind 1 reports
 * the failure. A result for an older request or another group is dropped.
 */
public final class GroupResultCallback implements Consumer<Object> {
    public final FilmsActivity activity;
    public final long requestId;
    public final long groupId;
    public final String groupKey;
    public final int kind;

    public GroupResultCallback(FilmsActivity activity, long requestId, long groupId, String groupKey, int kind) {
        this.activity = activity;
        this.requestId = requestId;
        this.groupId = groupId;
        this.groupKey = groupKey;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        FilmsActivity a = activity;
        // Cleared before the staleness check, so even a dropped result marks group mode as no
        // longer dirty.
        a.groupModeDirty = false;
        // Three conditions must hold: the counter still equals this request's id, the current
        // group is the same, and grid mode is still on.
        if (a.requestCounter.get() != requestId || a.currentGroupId != groupId || !a.gridMode) {
            return;
        }
        if (kind == 0) {
            List rows = (List) result;
            // The list is replaced in place, then the whole adapter is redrawn.
            a.allItems.clear();
            a.allItems.addAll(rows);
            if (a.categoryAdapter != null) {
                a.categoryAdapter.notifyDataSetChanged();
            }
            if (rows.isEmpty()) {
                a.emptyMessageText.setText(a.getString(R.string.text_aucun_contenu_disponible));
                a.emptyMessageText.setVisibility(View.VISIBLE);
            } else {
                a.emptyMessageText.setVisibility(View.GONE);
                // The scroll position is restored only when there are rows.
                a.restoreScrollPosition();
            }
        } else {
            a.emptyMessageText.setText(a.getString(R.string.grouped_view_error));
            a.emptyMessageText.setVisibility(View.VISIBLE);
        }
    }
}
