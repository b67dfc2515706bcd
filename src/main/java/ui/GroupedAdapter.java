/*
 * Adapter for the films screen's grouped view: each row holds one group's PagedListState, shown as
 * a title, a count and a horizontal poster list. onBindViewHolder links each row state to the
 * presenter showing it, both in the presenter and in the presenters map, which other code uses to
 * reach a group's row. A scroll listener on each row asks loadMore for the next page. loadMore
 * loads it on an IO thread and hands the result or the error to MultiStageResultConsumer on the
 * main executor.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager2;
import app.ui.ChannelHistoryManager;
import app.ui.ItemClickHandler;
import app.ui.MultiStageResultConsumer;
import app.ui.PagedListState;
import app.ui.PagingPresenter;
import app.ui.PagingScrollListener;
import app.ui.FilmsLoader;

import com.albevo.wave_iptv.FilmsActivity;
import com.oscar.flix.R;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

/**
 * Grouped view of the films screen: one row per group with its name, its count and a horizontal
 * row of posters; rows page in more posters as they scroll.
 */
public final class GroupedAdapter extends RecyclerView.Adapter<PagingPresenter> {
    public final FilmsActivity activity;
    public final Context context;
    public final List rows;
    public final ChannelHistoryManager historyManager;
    /**
     * Group id to the presenter currently bound to that group's row; a group whose row is not
     * bound has no entry.
     */
    public final HashMap presenters = new HashMap();
    public boolean showWatchedBadge;

    public GroupedAdapter(FilmsActivity activity, List rows, ChannelHistoryManager historyManager) {
        this.activity = activity;
        this.context = activity;
        this.rows = rows;
        this.historyManager = historyManager;
    }

    public final void setWatchedBadgeEnabled(boolean enabled) {
        if (showWatchedBadge != enabled) {
            showWatchedBadge = enabled;
            // The whole list is redrawn only when the setting actually changes, so repeated calls
            // with the same value cost nothing.
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan returning the first row with this id, or null when no row has it.
     */
    public final PagedListState findGroup(long groupId) {
        for (Object row : rows) {
            if (((PagedListState) row).id == groupId) {
                return (PagedListState) row;
            }
        }
        return null;
    }

    /** A group row's items arrived: that row is redrawn. */
    public final void onCategoryLoaded(int selectedIndex, long groupId) {
        PagedListState state = findGroup(groupId);
        int row = state != null ? rows.indexOf(state) : -1;
        // A group that is not among the rows is ignored.
        if (row >= 0) {
            notifyItemChanged(row);
        }
    }

    /** Loads the next page of a row off the main thread; the result goes to the row. */
    public final void loadMore(PagedListState state) {
        // The row is marked loading before the work is queued.
        state.loading = true;
        SessionManager2 session = SessionManager2.getInstance(activity);
        String type = "series".equalsIgnoreCase(FilmsActivity.normalizeTypeKey(activity.contentType)) ? "series" : "films";
        // The current request counter, group and filter are taken now and passed to both
        // consumers, kind 0 for the result and kind 1 for the error.
        long requestId = activity.requestCounter.get();
        // The subscription is kept in the activity's CompositeDisposable so it can be disposed
        // together with the screen's other work.
        activity.compositeDisposable.add(Single.fromCallable(new FilmsLoader(activity, state, type, session.getUserId(), session.getPlaylistId()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(activity.getMainExecutor()))
                .subscribe(new MultiStageResultConsumer(activity, state, requestId, activity.currentGroupId, activity.currentFilter, 0),
                        new MultiStageResultConsumer(activity, state, requestId, activity.currentGroupId, activity.currentFilter, 1)));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public PagingPresenter onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grouped_row, parent, false);
        return new PagingPresenter(this, view);
    }

    @Override
    public void onBindViewHolder(PagingPresenter presenter, int position) {
        PagedListState state = (PagedListState) rows.get(position);
        // A recycled presenter may still be registered under its previous group; that entry is
        // removed only if it still points to this presenter. Example: a presenter bound to group 7
        // and reused for group 9 loses the 7 entry and gains the 9 entry.
        if (presenter.state != null && presenters.get(presenter.state.id) == presenter) {
            presenters.remove(presenter.state.id);
        }
        presenter.state = state;
        presenters.put(state.id, presenter);
        presenter.titleText.setText(state.title);
        // The count line is built from the number of items loaded and the row's current page.
        presenter.countText.setText(context.getString(R.string.grouped_section_count, state.items.size(), state.currentPage));
        presenter.adapter.watchedBadgeEnabled = showWatchedBadge;
        presenter.adapter.positionListener = new ItemClickHandler(presenter);
        presenter.adapter.setItems(state.items);
        // Old scroll listeners are cleared first, so a reused row does not keep paging the state
        // of the group it showed before.
        presenter.itemsView.clearOnScrollListeners();
        presenter.itemsView.addOnScrollListener(new PagingScrollListener(presenter, state));
    }
}
