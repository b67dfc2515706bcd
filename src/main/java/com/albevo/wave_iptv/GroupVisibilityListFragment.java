package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.analytics.a_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupLockDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;

import app.ui.adapter.MixedItemAdapter;

import app.customgroups.DismissDialogListener;

import app.ui.ClickHandler;
import app.ui.DismissListener;
import ui.FocusListener;
import ui.KeyHandler;
import app.ui.EntryState;
import app.ui.MultiDispatcher;
import ui.ObserverCallback;
import ui.PinCreationListener;
import ui.RetryFocusTask;
import ui.VisibilityInteractionListener;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.billing.BillingManager;
import app.session.SessionManager2;

import androidx.appcompat.view.ContextThemeWrapper;

import app.util.AppUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * GroupVisibilityListFragment — list of groups with their visibility state.
 *
 * <p>A parental access button and a "show/hide all groups" button sit before the
 * RecyclerView. The toggle button text switches between showing and hiding all
 * groups depending on whether any group is hidden.
 */
public class GroupVisibilityListFragment extends Fragment {
    public RecyclerView recyclerView;
    public MixedItemAdapter adapter;
    public Button parentalAccessButton;
    public Button toggleVisibilityButton;

    public final ArrayList<EntryState> items = new ArrayList<>();
    public GroupDao groupDao;
    public GroupVisibilityDao groupVisibilityDao;
    public CustomGroupEntryDao customGroupEntryDao;
    public GroupLockDao groupLockDao;
    public AppDatabase database;
    public VisibilityInteractionListener interactionListener;
    public int visibilityType;
    public boolean parentalUnlockPending = false;
    public boolean allVisibilityPending = false;
    public long lastRequestTime;
    public long lastUpdateTime;
    public ExecutorService executor;
    // Getter pour accès sécurisé
    public final ExecutorService getExecutor() {
        // shutdown() in onDestroyView leaves this field set but unusable, so a shut-down executor
        // is replaced here. A single thread runs submitted tasks one at a time, in submission
        // order.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    // ==================== PARENTAL STATE & ACCESS ====================
    public SessionManager2 parentalManager;
    public boolean parentalUnlocked = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_group_list_visibility, container, false);

        // --------------------- Parental Access Button ---------------------

        parentalAccessButton = view.findViewById(R.id.buttonParentalAccess);
        toggleVisibilityButton = view.findViewById(R.id.buttonToggleAllVisibility);

        // Either button may be missing from the layout, so every later use of them checks for null
        // first.
        if (parentalAccessButton != null) {
            com.bumptech.glide.RemoteFocus.makeFocusable(parentalAccessButton);
        }
        if (toggleVisibilityButton != null) {
            com.bumptech.glide.RemoteFocus.makeFocusable(toggleVisibilityButton);
        }


        // --------------------- RecyclerView setup ---------------------
        recyclerView = view.findViewById(R.id.recyclerViewVisibility);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        // Delegate RecyclerView focus handling to fragment level
        recyclerView.setOnFocusChangeListener(new FocusListener(this, 0));

        // Retrieve visibility type from arguments
        visibilityType = (getArguments() != null) ? getArguments().getInt("type", 0) : 0;
        database = AppDatabase.getInstance(requireContext());
        groupDao = database.groupDao();
        groupVisibilityDao = database.groupVisibilityDao();
        groupLockDao = database.groupLockDao();
        customGroupEntryDao = database.customGroupEntryDao();
        // ----------------- Parental Manager -----------------
        parentalManager = SessionManager2.getInstance(requireContext());

        // --------------- Observe paid status ---------------
        try {
            BillingManager billingManager = BillingManager.getInstance(requireContext());
            if (billingManager != null) {
                billingManager.premiumActive.observe(getViewLifecycleOwner(), new ObserverCallback(this, 0));
            }
        } catch (Exception e) {
            parentalUnlockPending = false;
        }
        // --------------------- Adapter ---------------------
        adapter = new MixedItemAdapter();
        // The adapter holds this same list, not a copy. After any change to items, call
        // refreshList() so the adapter sees it.
        adapter.setVisibilityItems(items);
        adapter.fragment = this;
        recyclerView.setAdapter(adapter);
        // --------------------- Button Setup ---------------------
        if (parentalAccessButton != null) {
            parentalAccessButton.setOnClickListener(new ClickHandler(this, 0));
            parentalAccessButton.setOnFocusChangeListener(new FocusListener(this, 1));
            parentalAccessButton.setOnKeyListener(new KeyHandler(this, 0));
            // This runs after the listeners are attached so the first label and activated state
            // match parentalUnlocked.
            updateParentalButton();
        }
        if (toggleVisibilityButton != null) {
            toggleVisibilityButton.setOnClickListener(new ClickHandler(this, 1));
            toggleVisibilityButton.setOnFocusChangeListener(new FocusListener(this, 2));
            toggleVisibilityButton.setOnKeyListener(new KeyHandler(this, 1));
            // items is still empty here, so the toggle starts with the "show all" text and
            // disabled.
            updateToggleButton();
        }
        // => observe live changes:

        parentalManager.accessState.observe(getViewLifecycleOwner(), new ObserverCallback(this, 1));

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Arrêter proprement l'executor
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // Nullifier les références
        recyclerView = null;
        toggleVisibilityButton = null;
        // The pending flag is reset so a recreated view does not start with a stale in-progress
        // state.
        allVisibilityPending = false;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calling this creates the executor now; otherwise getExecutor() would create it on first
        // use.
        getExecutor(); // S'assurer que executor est prêt dès la création
    }

    //Methodes
    
    /**
     * Clears the pending state, refreshes the "toggle all visibility" button and,
     * if requested, moves focus to it.
     *
     * @param clearToggleChecked true to request focus on the toggle button
     */

    public final void refreshToggleFocus(boolean clearToggleChecked) {
        allVisibilityPending = false;
        updateToggleButton();
        if (clearToggleChecked && toggleVisibilityButton != null) {
            toggleVisibilityButton.requestFocus();
        }
    }

    /**
     * Passes the current focus state to the parent fragment.
     */
    public final void notifyFocusState(int state) {
        if (interactionListener != null) {
            // interactionListener must be a GroupVisibilityFragment, otherwise this cast throws
            // ClassCastException.
            GroupVisibilityFragment fragment = (GroupVisibilityFragment) interactionListener;
            fragment.focusState = state;
            fragment.updateFocusState();
        }
    }

    /**
     * Focus the first available control: parental button, toggle button, then the first item.
     */
    public final boolean focusFirstControl() {
        // Focus order is the parental button, then the toggle, then the first item. The reported
        // states are 2, 3 and 4; 6 is reported when the list is empty or the RecyclerView is gone.
        if (parentalAccessButton != null && parentalAccessButton.getVisibility() == View.VISIBLE
                && parentalAccessButton.isEnabled() && parentalAccessButton.requestFocus()) {
            notifyFocusState(2);
            return true;
        }
        if (toggleVisibilityButton != null && toggleVisibilityButton.getVisibility() == View.VISIBLE
                && toggleVisibilityButton.isEnabled() && toggleVisibilityButton.requestFocus()) {
            notifyFocusState(3);
            return true;
        }
        return focusFirstItem();
    }

    /**
     * Focus the first item of the list.
     */
    public final boolean focusFirstItem() {
        if (recyclerView != null && !items.isEmpty()) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return false;
            }
            // Row 0 may not have a view yet, for example before the first layout pass, so null is
            // possible.
            View firstView = layoutManager.findViewByPosition(0);
            if (firstView != null && firstView.requestFocus()) {
                notifyFocusState(4);
                return true;
            }
            // First item not available yet: retry later and scroll to the top
            recyclerView.post(new RetryFocusTask(this, 0));
            recyclerView.scrollToPosition(0);
            // Returns false even though a retry is posted, so callers cannot treat false as a
            // final failure.
            return false;
        }
        notifyFocusState(6);
        return false;
    }

    /**
     * Focus the currently selected item in the list.
     */
    public final void focusSelectedItem() {
        if (interactionListener != null) {
            GroupVisibilityFragment fragment = (GroupVisibilityFragment) interactionListener;
            if (fragment.recyclerView != null && fragment.adapter != null) {
                RecyclerView.LayoutManager layoutManager = fragment.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Try to focus on the selected position
                    View selectedView = layoutManager.findViewByPosition(fragment.adapter.selectedPosition);
                    if (selectedView != null) {
                        selectedView.requestFocus();
                        // Update state to item focus
                        fragment.focusState = 1;
                        fragment.updateFocusState();
                        return;
                    }
                }

                // If selected view not available, focus first visible item
                if (fragment.recyclerView.getChildCount() > 0) {
                    View firstChild = fragment.recyclerView.getChildAt(0);
                    firstChild.requestFocus();
                    fragment.focusState = 1;
                    fragment.updateFocusState();
                }
            }
        }
    }

    /**
     * Check if there are any hidden groups.
     */
    public final boolean hasHiddenGroups() {
        // An empty list counts as "hidden", so the toggle shows "show all"; updateToggleButton
        // also disables it in that case.
        if (items.isEmpty()) return true; // No groups: treated as if hidden groups exist
        for (EntryState item : items) {
            if (!item.visible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show dialog to create a new parental PIN.
     */
    public final void showPinCreationDialog(final Runnable onPinCreated) {
        final FragmentActivity activity = requireActivity();
        final String dialogTitle = getString(R.string.dialog_create_pin_title);
        final String dialogMessage = getString(R.string.dialog_parental_create_message);
        final String confirmButtonText = getString(R.string.dialog_create_pin_button);

        a_2 onCreatedSafe = new a_2(this, onPinCreated, 25);

        // Dialog built from the dialog_create_parental_pin layout
        ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        // Inflated with a null root because the dialog supplies the parent, so root layout params
        // are not applied.
        View view = inflater.inflate(R.layout.dialog_create_parental_pin, null);

        TextView tvMsg = view.findViewById(R.id.tvCreatePinMessage);
        final EditText pin1 = view.findViewById(R.id.editTextCreatePin);
        final EditText pin2 = view.findViewById(R.id.editTextConfirmPin);
        tvMsg.setText(dialogMessage);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(themedContext).setTitle(dialogTitle).setView(view).setNegativeButton(R.string.text_annuler, new DismissDialogListener(1));
        // The confirm button gets only its text here. Its click handling comes from
        // createPinListener, attached after create(), and that listener reads both PIN fields.
        builder.setPositiveButton(confirmButtonText, null);
        PinCreationListener createPinListener = new PinCreationListener(pin1, pin2, activity, onCreatedSafe, 1);

        AlertDialog dialog = builder.create();
        com.bumptech.glide.RemoteFocus.prepareDialog(dialog, createPinListener);
        // The dismiss listener is given both PIN fields, so it runs on cancel as well as on
        // confirm.
        dialog.setOnDismissListener(new DismissListener(pin1, pin2, 3));
        dialog.show();
        // Focus is requested after show(), once the dialog's window exists.
        pin1.requestFocus();
    }

    /**
     * Show message to user
     */
    public final void showMessage(String message) {
        // requireActivity() throws when the fragment is not attached, so the method returns early
        // instead.
        if (!isAdded()) {
            return;
        }
        final FragmentActivity activity = requireActivity();
        AppUtils.showMessage(activity, message, new MultiDispatcher(this, 12));
    }

    // Listener notified of focus changes
    public void setInteractionListener(VisibilityInteractionListener listener) {
        this.interactionListener = listener;
    }

    public final void updateParentalButton() {
        if (parentalAccessButton == null) return;
        parentalAccessButton.setActivated(parentalUnlocked); // activated state reflects the unlocked status
        if (parentalUnlocked) {
            parentalAccessButton.setText(getString(R.string.group_visibility_parental_button_unlocked));
        } else {
            parentalAccessButton.setText(getString(R.string.group_visibility_parental_button));
        }
    }

    public final void refreshList() {
        // Either guard stops a refresh after detach or after onDestroyView.
        if (!isAdded()) return;
        if (getView() == null) return;
        try {
            RecyclerView.Adapter adapter = this.adapter;
            if (adapter != null) {
                // Guarded in case the view was already torn down
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Updates toggle button text depending on whether there are hidden groups.
     * If there are hidden groups => "SHOW ALL GROUPS"
     * else => "HIDE ALL GROUPS"
     */
    public final void updateToggleButton() {
        if (toggleVisibilityButton == null) return;
        boolean anyHidden = hasHiddenGroups();
        boolean hasItems = !items.isEmpty();
        // The label always tracks hasHiddenGroups(), including the empty-list case. The enabled
        // state depends only on whether items exist.
        int textId = anyHidden ? R.string.group_visibility_toggle_show_all : R.string.group_visibility_toggle_hide_all;
        toggleVisibilityButton.setText(textId);
        // Enabled only when items exist
        toggleVisibilityButton.setEnabled(hasItems);
    }

    // ==================== LOADING, VISIBILITY AND LOCKS ====================
    /** Group types of the content types 0 (films), 1 (series) and 2 (channels). */
    public static final String[] GROUP_TYPES = {"VOD", "SERIE", "LIVE"};
    public final ArrayList<EntryState> groups = items;
    public long userId = -1L;
    public long playlistId = -1L;
    public boolean changesPending = false;
    public int fragmentState = 0;

    /** True while a "show/hide all" write is running. */
    public final boolean isBusy() {
        return allVisibilityPending;
    }

    public final void updateHelp(int state) {
        notifyFocusState(state);
    }

    public final void setFragmentState(int state) {
        fragmentState = state;
        notifyFocusState(state);
    }

    public final void showState(int state) {
        setFragmentState(state);
    }

    public final void updateSelectionState() {
        updateToggleButton();
        updateParentalButton();
    }

    /**
     * Loads the groups of this content type for the active profile and playlist, with their
     * visibility, lock state and item count, and hands them to DispatchTask kind 7.
     */
    public final void refreshGroups() {
        if (!isAdded() || userId == -1L || playlistId == -1L) {
            return;
        }
        final long user = userId;
        final long playlist = playlistId;
        final String type = GROUP_TYPES[Math.max(0, Math.min(visibilityType, GROUP_TYPES.length - 1))];
        getExecutor().execute(() -> {
            ArrayList<EntryState> loaded = new ArrayList<>();
            java.util.Map<Long, Boolean> visibility = groupVisibilityDao.getVisibilityMap(user);
            java.util.Map<Long, Boolean> locks = groupLockDao.getLockStates(user, playlist);
            for (com.albevo.wave_iptv.entity.GroupEntity group : groupDao.listByPlaylistType(playlist, type)) {
                EntryState entry = new EntryState();
                entry.timestamp = group.getId();
                entry.label = group.getDisplayName();
                Boolean visible = visibility.get(group.getId());
                entry.visible = visible == null || visible;
                Boolean locked = locks.get(group.getId());
                entry.locked = locked != null && locked;
                entry.count = -1;
                loaded.add(entry);
            }
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new app.ui.DispatchTask(this, visibility, loaded, 7));
            }
        });
    }

    /** Shows or hides one group, then tells the homes. */
    public final void setGroupVisible(final EntryState entry, final boolean visible) {
        entry.visible = visible;
        updateToggleButton();
        final long user = userId;
        final android.content.Context context = requireContext().getApplicationContext();
        getExecutor().execute(() -> {
            groupVisibilityDao.upsert(new com.albevo.wave_iptv.entity.GroupVisibilityEntity(user, entry.timestamp, visible));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new android.content.Intent("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED"));
        });
    }

    /**
     * Locks or unlocks one group behind the parental PIN. Only while parental access is unlocked;
     * otherwise the user is asked to unlock first.
     */
    public final void toggleGroupLock(final EntryState entry) {
        if (!parentalUnlocked) {
            showMessage(getString(R.string.group_visibility_parental_locked_message));
            return;
        }
        final boolean locked = !entry.locked;
        entry.locked = locked;
        refreshList();
        final long user = userId;
        final long playlist = playlistId;
        getExecutor().execute(() -> {
            if (locked) {
                groupLockDao.upsert(new com.albevo.wave_iptv.entity.GroupLockEntity(user, playlist, entry.timestamp, true));
            } else {
                groupLockDao.deleteLock(user, playlist, entry.timestamp);
            }
        });
    }
}
