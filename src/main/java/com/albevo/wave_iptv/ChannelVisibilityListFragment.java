/*
 * Shows the channels of one group in a RecyclerView so the user can hide or show each channel,
 * move rows, sort them by name or go back to a stored order. The shared channels list is the
 * adapter's backing data. Every change mutates it first, then notifies the adapter and refreshes
 * the buttons through updateButtonVisibility, updateToggleAllButton and updateSortButton. A move
 * in progress is tracked by pendingPosition, and visibility toggles are refused while it is set.
 * Loading, and the follow-up work for toggles and sorts, is queued on one single-thread executor,
 * so those tasks run one at a time in submission order.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.datasource.cache.a_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.RemoteFocus;
import com.google.firebase.firestore.core.ChannelNameComparator;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ui.ChannelLoadRunnable;
import app.ui.ChannelVisibilityItem;
import ui.ChannelVisibilityObserver;
import ui.FilterState;
import app.ui.ImportCompleteRunnable;
import app.ui.MultiDispatcher;
import app.ui.PendingIds;
import app.ui.SelectionListAdapter;
import ui.SortRunnable;
import app.ui.VisibilityClickListener;

import androidx.lifecycle.ViewModelProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.billing.BillingManager;
import app.session.SessionManager2;

import app.util.AppUtils;

public class ChannelVisibilityListFragment extends Fragment {

    /**
     * sortChannels uses this comparator for every FilterState other than ALPHA_ASC and ALPHA_DESC.
     * Because it is static, one instance serves every fragment.
     */
    public static final a_2 originalOrderComparator = new a_2(11);

    /**
     * Backing list handed to SelectionListAdapter in onCreateView. It is final, so the adapter
     * keeps the same list object across clear and addAll.
     */
    public final ArrayList<ChannelVisibilityItem> channels = new ArrayList<>();
    public SelectionListAdapter adapter;
    /**
     * Snapshot that cancelPendingChanges(true) copies back into channels. It is set back to null
     * whenever a move ends.
     */
    public java.util.List<ChannelVisibilityItem> originalChannels = null;
    public RecyclerView recyclerView;
    public Button toggleAllButton, resetOrderButton, resetNamesButton, alphaSortButton;
    public AppDatabase database;
    public ChaineTVDao chaineTvDao;
    public GroupDao groupDao;
    public CustomGroupEntryDao customGroupEntryDao;
    public ChaineFavoriteDao favoriteDao;
    public SessionManager2 channelRepository;
    public BillingManager accessManager;
    public ExecutorService executor;
    public ChannelVisibilitySortViewModel sortViewModel;
    /**
     * Read from the arg_group_id argument in onCreate. -999 selects the favorites group, and any
     * other value at or below 0 makes loadChannels clear the list.
     */
    public long groupId;
    /**
     * Both start at -1. loadChannels treats playlistId -1 as nothing to load, and saveChannelOrder
     * passes both ids to the order updates.
     */
    public long playlistId = -1, profileId = -1;

    /**
     * Index of the row currently being moved, or -1 when no move is pending. moveChannel moves it
     * to the row's new index.
     */
    public int pendingPosition = -1;
    /**
     * While true, updateToggleAllButton keeps the toggle-all button disabled.
     */
    public boolean sorting = false;
    /**
     * Selects the custom-group storage path in saveChannelOrder.
     */
    public boolean hasCustomOrder = false;
    public boolean isFavoritesGroup = false;
    /**
     * Set by the management fragment before its commit. It is null-checked before each use and is
     * used to reset that fragment's help text.
     */
    public ChannelVisibilityManagementFragment managementFragment;

    /**
     * Reorders channels in place for the given state. The alphabetical states compare with a
     * PRIMARY-strength Collator for the default locale, which ignores case and accent differences.
     * ALPHA_DESC just reverses that comparator. Any pending move is ended first without restoring,
     * so the sort starts from the order currently on screen.
     */
    public final void sortChannels(FilterState state, boolean scrollTop) {
        // An empty list still rebinds the adapter and disables the sort button, then stops before
        // any comparator is built.
        if (channels.isEmpty()) {
            updateSortButton();
            adapter.notifyDataSetChanged();
            return;
        }
        if (pendingPosition != -1) cancelPendingChanges(false);

        Comparator<ChannelVisibilityItem> comparator;
        if (state == FilterState.ALPHA_ASC) {
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            comparator = new ChannelNameComparator(collator, 2);
        } else if (state == FilterState.ALPHA_DESC) {
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            comparator = new ChannelNameComparator(collator, 2).reversed();
        } else {
            comparator = originalOrderComparator;
        }
        Collections.sort(channels, comparator);

        // Only alphabetical sorts renumber position to match the new index. For example, Zeta and
        // Alpha with originalPosition 0 and 1, sorted A-Z, become Alpha=0 and Zeta=1. The next
        // updateButtonVisibility call then finds position different from originalPosition and
        // shows reset order.
        if (state == FilterState.ALPHA_ASC || state == FilterState.ALPHA_DESC) {
            for (int i = 0; i < channels.size(); i++) channels.get(i).position = i;
        }

        adapter.notifyDataSetChanged();
        // The scroll to the top is optional and is skipped while there is no RecyclerView.
        if (scrollTop && recyclerView != null) recyclerView.scrollToPosition(0);
        updateSortButton();
        // The follow-up task is queued only for alphabetical orders on a non-empty list, after the
        // in-memory sort is already shown.
        if ((state == FilterState.ALPHA_ASC || state == FilterState.ALPHA_DESC)
                && !channels.isEmpty()) {
            executor.execute(new SortRunnable(this, false, null, 0));
        }
    }

    /**
     * Returns true when a manage action may proceed. A missing BillingManager counts as allowed,
     * and a premiumActive value of true passes. A null or false value shows the premium prompt
     * titled with the channel-management menu string and returns false, so the caller must stop
     * its action.
     */
    public final boolean checkManagePermission() {
        if (accessManager == null) return true;
        Boolean has = accessManager.premiumActive.getValue();
        if (has != null && has) return true;
        AppUtils.requirePremium(requireActivity(),
                getString(R.string.menu_gestion_des_chaines),
                new MultiDispatcher(this, 10));
        return false;
    }

    /**
     * Ends a pending move. With restoreOriginal and a snapshot, channels is refilled from
     * originalChannels; otherwise the current order stays and the rows are only rebound. In both
     * cases the snapshot is dropped, pendingPosition returns to -1, the adapter selection is
     * cleared, the help text goes back to its default with its container deactivated, and the
     * reset buttons are recomputed.
     */
    public final void cancelPendingChanges(boolean restoreOriginal) {
        // With no move pending this does nothing, so callers can invoke it without checking first.
        if (pendingPosition == -1) return;

        if (restoreOriginal && originalChannels != null) {
            channels.clear();
            channels.addAll(originalChannels);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }

        originalChannels = null;
        pendingPosition = -1;
        adapter.updateSelection(-1);

        if (managementFragment != null) {
            managementFragment.setHelpText(R.string.help_channel_visibility_default);
            if (managementFragment.helpContainer != null)
                managementFragment.helpContainer.setActivated(false);
        }
        updateButtonVisibility();
    }

    /**
     * Gives focus to the first usable button in a fixed order: reset order if visible, sort if
     * enabled, reset names if visible, then toggle-all. updateButtonVisibility calls it when the
     * focused button is about to be hidden.
     */
    public final void requestButtonFocus() {
        if (resetOrderButton != null && resetOrderButton.getVisibility() == View.VISIBLE) {
            resetOrderButton.requestFocus();
        } else if (alphaSortButton != null && alphaSortButton.isEnabled()) {
            alphaSortButton.requestFocus();
        } else if (resetNamesButton != null && resetNamesButton.getVisibility() == View.VISIBLE) {
            resetNamesButton.requestFocus();
        } else if (toggleAllButton != null) {
            toggleAllButton.requestFocus();
        }
    }

    /**
     * Hides the soft keyboard attached to v's window. A null view or a missing service is ignored.
     */
    public final void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Reads the group id, which is -1 when the argument is absent and 0 when there are no
     * arguments at all. It then resolves the DAOs and singletons and creates the executor used by
     * every background task here. The sort ViewModel comes from the parent fragment when there is
     * one. Under ChannelVisibilityManagementFragment that makes it the same instance, so a group's
     * sort state survives the list fragment being replaced on each tab change.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) groupId = getArguments().getLong("arg_group_id", -1);

        database = AppDatabase.getInstance(requireContext());
        chaineTvDao = database.channelDao();
        groupDao = database.groupDao();
        customGroupEntryDao = database.customGroupEntryDao();
        favoriteDao = database.chaineFavoriteDao();
        channelRepository = SessionManager2.getInstance(requireContext());
        accessManager = BillingManager.getInstance(requireContext());
        executor = Executors.newSingleThreadExecutor();

        Fragment parent = getParentFragment();
        if (parent != null) {
            sortViewModel = (ChannelVisibilitySortViewModel) new ViewModelProvider(parent)
                    .get(ChannelVisibilitySortViewModel.class);
        } else {
            sortViewModel = (ChannelVisibilitySortViewModel) new ViewModelProvider(this)
                    .get(ChannelVisibilitySortViewModel.class);
        }
    }

    /**
     * Builds the list UI. Change animations are off with zero duration, so notifyItemChanged
     * rebinds rows without a cross-fade, while moves keep a 150 ms animation for reordering. Each
     * button gets its own VisibilityClickListener kind: 0 toggle-all, 1 reset order, 2 reset
     * names, 3 sort. Both observers are bound to the view lifecycle. Without a sort ViewModel, the
     * sort button only gets its A-Z label.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_visibility_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewChannels);
        toggleAllButton = view.findViewById(R.id.buttonToggleAllChannels);
        resetOrderButton = view.findViewById(R.id.buttonResetOriginalOrder);
        resetNamesButton = view.findViewById(R.id.buttonResetOriginalNames);
        alphaSortButton = view.findViewById(R.id.buttonAlphabeticalSort);

        if (toggleAllButton != null) RemoteFocus.makeFocusable(toggleAllButton);
        if (resetOrderButton != null) RemoteFocus.makeFocusable(resetOrderButton);
        if (resetNamesButton != null) RemoteFocus.makeFocusable(resetNamesButton);
        if (alphaSortButton != null) RemoteFocus.makeFocusable(alphaSortButton);

        requireContext();
        StickyFocusLinearLayoutManager layoutManager = new StickyFocusLinearLayoutManager();
        layoutManager.setPrefetchCount(4);
        layoutManager.setScrollFactor(0.5f);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets RecyclerView skip relayout of its parent when adapter contents change.
        recyclerView.setHasFixedSize(true);
        adapter = new SelectionListAdapter(channels, this);
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setChangeDuration(0L);
            animator.setMoveDuration(150L);
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
        }

        toggleAllButton.setOnClickListener(new VisibilityClickListener(this, 0));
        resetOrderButton.setOnClickListener(new VisibilityClickListener(this, 1));
        resetNamesButton.setOnClickListener(new VisibilityClickListener(this, 2));
        if (alphaSortButton != null) {
            alphaSortButton.setOnClickListener(new VisibilityClickListener(this, 3));
        }

        channelRepository.sessionState.observe(getViewLifecycleOwner(),
                new ChannelVisibilityObserver(this, 0));

        updateButtonVisibility();
        if (sortViewModel == null) {
            if (alphaSortButton != null) {
                alphaSortButton.setText(R.string.button_channel_sort_alpha_az);
            }
        } else {
            sortViewModel.getSortState(groupId).observe(getViewLifecycleOwner(),
                    new ChannelVisibilityObserver(this, 1));
        }
        return view;
    }

    /**
     * shutdownNow interrupts a running task and drops the queued ones, so no loading or follow-up
     * work continues after the fragment is destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
    }

    /**
     * Decides whether there is anything to load. With no valid group (an id at or below 0 that is
     * not favorites) or with playlistId still -1, the list is cleared synchronously and every
     * button is refreshed; groupId -1 from a missing argument takes this path. Otherwise a
     * ChannelLoadRunnable carrying the favorites flag is queued on the executor.
     */
    public final void loadChannels() {
        // -999 identifies the favorites group
        isFavoritesGroup = (groupId == -999);
        if ((groupId <= 0 && !isFavoritesGroup) || playlistId == -1) {
            channels.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            hasCustomOrder = false;
            updateToggleAllButton();
            updateButtonVisibility();
            updateSortButton();
            return;
        }
        executor.execute(new ChannelLoadRunnable(this, isFavoritesGroup, 1));
    }

    /**
     * Moves one row and makes it the pending selection. Both indices must lie inside the list, or
     * nothing happens. Removing first shifts later items left, so adding at 'to' leaves the item
     * exactly at index 'to': moving 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E]. pendingPosition
     * follows the row, so the next move starts from its new index. Nothing is persisted here.
     */
    public final void moveChannel(int from, int to) {
        if (from < 0 || from >= channels.size() || to < 0 || to >= channels.size()) return;

        ChannelVisibilityItem item = channels.remove(from);
        channels.add(to, item);
        adapter.notifyItemMoved(from, to);

        pendingPosition = to;
        adapter.updateSelection(to);
    }

    public final void resetHelpText() {
        if (managementFragment != null) {
            if (managementFragment.helpContainer != null)
                managementFragment.helpContainer.setActivated(false);
            managementFragment.setHelpText(R.string.help_channel_visibility_default);
        }
    }

    /**
     * Applies a show or hide choice to one row, and ignores out-of-range positions. While a move
     * is pending the change is refused and the row is only rebound, so its control redraws from
     * the unchanged hidden flag. Otherwise the hidden flag is set before the buttons refresh, so
     * they read the new state. The queued task then receives the item and its new hidden value.
     */
    public final void toggleChannelVisibility(int position, boolean visible) {
        if (position < 0 || position >= channels.size()) return;
        if (pendingPosition != -1) {
            adapter.notifyItemChanged(position);
            return;
        }

        ChannelVisibilityItem item = channels.get(position);
        boolean hidden = !visible;
        item.hidden = hidden;
        adapter.notifyItemChanged(position);
        updateToggleAllButton();
        updateButtonVisibility();
        resetHelpText();

        executor.execute(new ImportCompleteRunnable(this, item, hidden, 0));
        int msgId = visible ? R.string.toast_channel_shown_single : R.string.toast_channel_hidden_single;
        Toast.makeText(requireContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the current list order as indexes 0..n-1 and copies each index into item.position.
     * Favorites go through favoriteDao, scoped by profile and playlist. Custom groups update
     * entries by customEntryId; items without an id are skipped but still renumbered, and with no
     * customGroupEntryDao the items are only renumbered. Other groups use chaineTvDao. DAO calls
     * run on the calling thread, and a favorites group without favoriteDao returns before
     * renumbering.
     */
    public final void saveChannelOrder() {
        if (isFavoritesGroup) {
            if (favoriteDao == null) return;
            for (int i = 0; i < channels.size(); i++) {
                ChannelVisibilityItem item = channels.get(i);
                favoriteDao.updateOrder(item.channelId, i, profileId, playlistId);
                item.position = i;
            }
        } else if (hasCustomOrder) {
            if (customGroupEntryDao != null) {
                for (int i = 0; i < channels.size(); i++) {
                    ChannelVisibilityItem item = channels.get(i);
                    Long customEntryId = item.customEntryId;
                    if (customEntryId != null) {
                        customGroupEntryDao.updateSortOrder(i, customEntryId);
                    }
                    item.position = i;
                }
            } else {
                for (int i = 0; i < channels.size(); i++) {
                    channels.get(i).position = i;
                }
            }
        } else {
            for (int i = 0; i < channels.size(); i++) {
                ChannelVisibilityItem item = channels.get(i);
                chaineTvDao.updateOrder(item.channelId, i, profileId, playlistId);
                item.position = i;
            }
        }
    }

    /**
     * Leaves focus alone when it sits inside nav_view. The loop climbs from the focused view
     * through its View parents, returns as soon as it meets nav_view, and stops at the first
     * parent that is not a View. Otherwise the first attached row takes focus, or the RecyclerView
     * itself when no rows are attached.
     */
    public final void focusChannelList() {
        if (isAdded()) {
            View currentFocus = requireActivity().getCurrentFocus();
            View navView = requireActivity().findViewById(R.id.nav_view);
            if (currentFocus != null && navView != null) {
                View parent = currentFocus;
                while (parent != null) {
                    if (parent == navView) return;
                    if (!(parent.getParent() instanceof View)) break;
                    parent = (View) parent.getParent();
                }
            }
        }
        if (recyclerView != null && recyclerView.getChildCount() != 0) {
            View firstChild = recyclerView.getChildAt(0);
            firstChild.requestFocus();
        } else recyclerView.requestFocus();
    }

    /**
     * Announces a metadata change for this group. A detached fragment returns early, because
     * requireContext would throw. The group id is recorded in PendingIds before the broadcast is
     * sent. The broadcast carries the playlist and group ids and, through LocalBroadcastManager,
     * reaches only receivers registered in this process.
     */
    public final void notifyMetadataChanged() {
        if (!isAdded()) return;
        PendingIds.addPending(groupId);
        Intent intent = new Intent("com.albevo.wave_iptv.ACTION_CHANNEL_METADATA_CHANGED");
        intent.putExtra("extra_playlist_id", playlistId);
        intent.putExtra("extra_group_id", groupId);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * Returns true as soon as one item has hidden set to false, and false for an empty list.
     * updateToggleAllButton uses the result to choose between its hide-all and show-all labels.
     */
    public final boolean hasHiddenChannels() {
        if (channels.isEmpty()) return false;
        for (ChannelVisibilityItem item : channels) {
            if (!item.hidden) return true;
        }
        return false;
    }

    /**
     * Shows reset order only when some item's position differs from its originalPosition, and
     * reset names only when some item has a custom name. The loop stops once both are found. If
     * the focused button is about to be hidden, requestButtonFocus moves focus off it so it isn't
     * left on a gone view. Does nothing until both reset buttons exist.
     */
    public final void updateButtonVisibility() {
        if (resetOrderButton == null || resetNamesButton == null) return;
        boolean hasChanges = false;
        boolean hasCustomNames = false;
        for (ChannelVisibilityItem item : channels) {
            if (!hasChanges && item.position != item.originalPosition) hasChanges = true;
            if (!hasCustomNames && item.hasCustomName) hasCustomNames = true;
            if (hasChanges && hasCustomNames) break;
        }
        resetOrderButton.setVisibility(hasChanges ? View.VISIBLE : View.GONE);
        resetNamesButton.setVisibility(hasCustomNames ? View.VISIBLE : View.GONE);

        View currentFocus = getActivity() != null ? getActivity().getCurrentFocus() : null;
        if (!hasChanges && currentFocus == resetOrderButton) {
            requestButtonFocus();
        } else if (!hasCustomNames && currentFocus == resetNamesButton) {
            requestButtonFocus();
        }
        updateSortButton();
    }

    /**
     * Sorting is enabled only when there is at least one channel.
     */
    public final void updateSortButton() {
        if (alphaSortButton != null) {
            alphaSortButton.setEnabled(!channels.isEmpty());
        }
    }

    // ---- Names the channel rows' key handling (FocusKeyListener kind 6) uses ----

    /** The row being moved (pendingPosition), -1 when none. */
    public final int getReorderPosition() {
        return pendingPosition;
    }

    public final void setReorderPosition(int position) {
        pendingPosition = position;
    }

    public final SelectionListAdapter getChannelAdapter() {
        return adapter;
    }

    /** Ends a move: cancel puts the former order back. */
    public final void stopReordering(boolean cancel) {
        cancelPendingChanges(cancel);
    }

    /** Premium is active (no prompt). */
    public final boolean hasPremiumAccess() {
        // A missing BillingManager counts as access, as in checkManagePermission, and a null
        // LiveData value counts as no access.
        if (accessManager == null) return true;
        Boolean active = accessManager.premiumActive.getValue();
        return active != null && active;
    }

    public final void focusFirstChannel() {
        focusChannelList();
    }

    /** Reloads the list (after the premium prompt). */
    public final void refreshChannels() {
        loadChannels();
    }

    /**
     * Disables toggle-all while sorting is true or the list is empty. Labels it hide-all when at
     * least one channel is visible, and show-all otherwise.
     */
    public final void updateToggleAllButton() {
        if (toggleAllButton == null) return;
        boolean hasHidden = hasHiddenChannels();
        toggleAllButton.setEnabled(!sorting && !channels.isEmpty());
        toggleAllButton.setText(hasHidden ? R.string.button_channel_toggle_all_hide
                : R.string.button_channel_toggle_all_show);
    }
}
