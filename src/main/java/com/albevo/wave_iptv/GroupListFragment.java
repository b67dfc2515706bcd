/*
 * Shows one content type's groups in a list and lets a premium user reorder them in place. Loading
 * and saving run on one single-thread executor, so tasks run one at a time in the order they were
 * queued. Results reach the main thread through the handler. enterReorderMode takes a copy of the
 * list. moveGroup edits groups and tells the adapter which row moved. exitReorderMode either puts
 * the copy back or sets hasChanges, and setEditing then writes a copy of the new order. Reordering
 * is open only while customGroupsMode follows an active premium state.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.billing.BillingManager;
import app.ui.GroupItem;
import app.ui.GroupListRunnable;
import app.ui.GroupListTask;
import app.ui.GroupTimelineAdapter;
import app.ui.UiTaskRunner;

/**
 * The visible groups of one content type (argument "content_type": 0 films, 1 series, 2 channels)
 * in their display order. A group is renamed from its options (long press) and moved in reorder
 * mode (right or OK, then up/down; OK saves, left or back cancels). Both need premium.
 */
public class GroupListFragment extends Fragment {
    public static final String ARG_CONTENT_TYPE = "content_type";

    public View rootView;
    public RecyclerView recyclerView;
    public GroupTimelineAdapter adapter;
    public final ArrayList<GroupItem> groups = new ArrayList<>();
    /**
     * items is the same list object as groups, not a copy, so a change made through either name
     * shows in both.
     */
    public final ArrayList<GroupItem> items = groups;
    /**
     * Copy taken when reorder mode starts. It is null outside that mode, and exitReorderMode
     * checks for null before restoring from it.
     */
    public ArrayList<GroupItem> orderBeforeReorder;
    public AppDatabase database;
    public GroupVisibilityDao groupVisibilityDao;
    public CustomGroupEntryDao customGroupEntryDao;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a save queued after a load runs only once that load has finished.
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public int contentType;
    public String groupType;
    /**
     * -1 means no row is selected.
     */
    public int selectedPosition = -1;
    /** Premium is active: renaming and reordering are allowed. */
    public boolean customGroupsMode = false;
    /**
     * Set by a reorder that ends without cancel. setEditing clears it when it queues the write, so
     * each change is written once.
     */
    public boolean hasChanges = false;
    public boolean reorderMode = false;
    /**
     * Row being moved while in reorder mode, otherwise -1.
     */
    public int reorderPosition = -1;
    public boolean regionalMode = false;
    public boolean controlsShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_list, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        contentType = getArguments() != null ? getArguments().getInt(ARG_CONTENT_TYPE, 0) : 0;
        // The index is clamped to 0..2, so an argument of 5 reads GROUP_TYPES[2] and -1 reads
        // GROUP_TYPES[0]. contentType itself keeps the raw value.
        groupType = GroupVisibilityListFragment.GROUP_TYPES[Math.max(0, Math.min(contentType, 2))];
        database = AppDatabase.getInstance(requireContext());
        groupVisibilityDao = database.groupVisibilityDao();
        customGroupEntryDao = database.customGroupEntryDao();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GroupTimelineAdapter(this);
        recyclerView.setAdapter(adapter);
        // Tied to the view lifecycle, so it stops when the view is destroyed. A null value counts
        // as not premium, and until the first value arrives customGroupsMode stays false.
        BillingManager.getInstance(requireContext()).premiumActive.observe(getViewLifecycleOwner(),
                premium -> customGroupsMode = premium != null && premium);
        // Runs after the adapter is attached, so whatever the load delivers has a list to go into.
        loadGroups();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shut down with the fragment itself, not with its view. Tasks already queued still run,
        // but later calls to execute are rejected.
        executor.shutdown();
    }

    public final void loadGroups() {
        executor.execute(new GroupListRunnable(this, 3));
    }

    /** Long press / long OK on a group: its options (rename), or the premium message. */
    public final void showGroupOptions(int position) {
        new GroupListTask(this, position, 1).run();
    }

    public final void enterReorderMode(int position) {
        // Out-of-range positions are ignored; for example, position 3 with three groups does
        // nothing.
        if (position < 0 || position >= groups.size()) {
            return;
        }
        // Without premium, entering reorder mode takes the same path as a long press, which shows
        // the options or the premium message.
        if (!customGroupsMode) {
            showGroupOptions(position);
            return;
        }
        reorderMode = true;
        reorderPosition = position;
        // A separate copy, so moves made to groups leave the saved order untouched for a cancel.
        orderBeforeReorder = new ArrayList<>(groups);
        adapter.setSelectedPosition(position);
    }

    /** Leaves reorder mode: cancel puts the groups back in their former order, else it is saved. */
    public final void exitReorderMode(boolean cancel) {
        if (!reorderMode) {
            return;
        }
        // A cancel with no copy to restore falls to the else branch and is treated like a save.
        if (cancel && orderBeforeReorder != null) {
            groups.clear();
            groups.addAll(orderBeforeReorder);
            adapter.notifyDataSetChanged();
        } else {
            hasChanges = true;
        }
        // Clears the reorder state and, when hasChanges is set, queues the write.
        setEditing(false);
    }

    /** Moves the group in reorder mode one row; it stays focused. */
    public final void moveGroup(int from, int to) {
        // Both indices must lie inside the list, so trying to move past the first or last row does
        // nothing and the row stops at the edge.
        if (from < 0 || to < 0 || from >= groups.size() || to >= groups.size()) {
            return;
        }
        // Remove, then insert at the target. Example: [A, B, C] with moveGroup(0, 1) becomes [B,
        // A, C].
        GroupItem item = groups.remove(from);
        groups.add(to, item);
        adapter.notifyItemMoved(from, to);
        reorderPosition = to;
        selectedPosition = to;
        adapter.setSelectedPosition(to);
        recyclerView.scrollToPosition(to);
        // Posted to the RecyclerView so it runs after the move has been laid out.
        recyclerView.post(new GroupListRunnable(this, 7));
    }

    /** Ends editing; pending order changes are written (UiTaskRunner kind 1) and announced. */
    public final void setEditing(boolean editing) {
        if (editing) {
            // Only false does anything; true is ignored.
            return;
        }
        reorderMode = false;
        reorderPosition = -1;
        orderBeforeReorder = null;
        adapter.setSelectedPosition(-1);
        if (hasChanges) {
            hasChanges = false;
            // The copy is taken on the main thread, so the worker writes the order as it stood at
            // this moment even if the list changes later.
            final ArrayList<GroupItem> order = new ArrayList<>(groups);
            executor.execute(() -> {
                try {
                    new UiTaskRunner(this, order, 1).run();
                    // The result is posted only while the fragment is still added: kind 1 after a
                    // write without an exception, kind 2 after one that threw.
                    if (isAdded()) {
                        handler.post(new GroupListRunnable(this, 1));
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        handler.post(new GroupListRunnable(this, 2));
                    }
                }
            });
        }
    }

    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both the service and the view may be null; either one skips the call.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
