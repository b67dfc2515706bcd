package com.albevo.wave_iptv;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.z_2;

import animation.AlphaUpdateListener;

import callbacks.FilmsHolderCallback;

import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import focus.FocusHighlightListener;
import app.ui.ChannelFavState;
import app.ui.ChannelHistoryManager;
import ui.ContentCallback;
import app.ui.DialogDismissListener4;
import app.ui.EntityList;
import app.ui.FilmsClickListener;
import app.ui.FilmsReceiver;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsUiTask2;
import app.ui.FilterOptionClickListener;
import ui.GroupLoader;
import app.ui.PendingIds;
import app.ui.PositionListener;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import download.DelayedRunnableHolder;
import download.DownloadStatus;

import epg.EpgMarker;
import session.SessionManager2;

public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, ContentCallback, FilmsScreenCallback, PositionListener {
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public SearchView searchView;
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView groupsRecyclerView;
    public String contentType;
    public ExecutorService executor;
    public Handler mainHandler;
    public AppDatabase database;
    public GroupLoader groupLoader;
    public ChannelFavState categoryAdapter;
    public GroupDao groupDao;
    public PopupWindow groupPickerPopup;
    public AlertDialog exitDialog;
    public UpdateViewModel updateViewModel;
    public BroadcastReceiver groupOrderReceiver;
    public BroadcastReceiver groupNameReceiver;
    public View headerView;
    public SessionManager2 sessionManager;
    public EntityList adapter;
    public RecyclerView recyclerView;
    public String currentGroupName;
    public View detailPanel;
    public LinearLayout profileContainer;
    public TextView categoryPositionText;
    public AnimatorSet focusAnimator;
    public int collapsedMenuWidth;
    public TextView emptyMessageText;
    public View filterBar;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView secondaryRecyclerView;
    public TextView emptyDetailText;
    public View filterButton;
    public View manageGroupsButton;
    public AnimatorSet animatorSet;
    public TextView activePlaylistLabel;
    public TextView customGroupsLabel;
    public final HashMap cache;
    public boolean groupLocked;
    public final Handler uiHandler;
    public View drawerReturnFocusView;
    public long currentGroupId;
    public boolean gridMode;
    public boolean showWatchedBadge;
    public long baselineId;
    public long baselineTime;
    public final AtomicLong requestCounter;
    public final ChannelHistoryManager historyManager;
    public int selectedIndex;
    public final Handler loadHandler;
    public int firstVisiblePosition;
    public int focusedIndex;
    public boolean allGroupEnabled;
    public boolean resumeFocusPending;
    public int lastFocusedPosition;
    public boolean menuFocusRequested;
    public long lastCompletedTime;
    public int pendingScrollPosition;
    public boolean favoritesMode;
    public String favoritesFilter;
    public final EpgMarker compositeDisposable;
    public final ExecutorService backgroundExecutor;
    public boolean historyMode;
    public volatile boolean countsPreloaded;
    public final RecyclerView.AdapterDataObserver adapterObserver;
    public boolean animationsEnabled;
    public String lastFocusKey;
    public final Handler focusHandler;
    public boolean isNetworkConnected;
    public final FilmsReceiver groupsUpdatedReceiver;
    public final FilmsReceiver groupVisibilityReceiver;
    public final FilmsReceiver contentWatchedReceiver;
    public final EpgMarker subscriptions;

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        if (subscriptions != null) {
            subscriptions.clear();
        }

        // shutdown() lets tasks already queued by refreshContent finish. refreshContent creates a
        // new executor if it finds this one shut down.
        if (executor != null) {
            executor.shutdown();
        }

        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
        uiHandler.removeCallbacksAndMessages(null);

        // onPause has already unregistered most of these receivers, so this second pass can hit
        // receivers that are no longer registered. The catches keep destroy from failing in that
        // case.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupVisibilityReceiver);
        } catch (IllegalArgumentException ignored) {}
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contentWatchedReceiver);
        } catch (IllegalArgumentException ignored) {}
        try {
            // This receiver is removed here through Context.unregisterReceiver, while onPause
            // removes it through LocalBroadcastManager. Each path only reaches registrations made
            // the same way.
            unregisterReceiver(groupsUpdatedReceiver);
        } catch (IllegalArgumentException ignored) {}

        if (adapter != null) {
            try {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException ignored) {
            }
        }

        if (groupNameReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(groupNameReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // groupOrderReceiver is registered on the Context, not on LocalBroadcastManager, so it has
        // to be removed the same way.
        if (groupOrderReceiver != null) {
            try {
                unregisterReceiver(groupOrderReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        Boolean isCurrentlyProcessing = null;

        if (updateViewModel != null) {
            try {
                DelayedRunnableHolder currentState = (DelayedRunnableHolder) ((FocusHighlightListener) updateViewModel.updateState.flow).getValue();
                isCurrentlyProcessing = currentState != null ? currentState.processing : false;
            } catch (Exception e) {
                isCurrentlyProcessing = false;
            }
        }

        if (database != null) {
            // Keep the database flag while an update is still running
            if (isCurrentlyProcessing != null && isCurrentlyProcessing) {
            } else {
                SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("db_in_use_by_ui", false);
                editor.apply();
            }

            // The reference is dropped whether or not the flag was cleared, so nothing in this
            // activity touches the database after destroy.
            database = null;
        }

        if (groupPickerPopup != null) {
            groupPickerPopup.dismiss();
            groupPickerPopup = null;
        }
        // Unlike executor, this one is stopped with shutdownNow, which interrupts running work and
        // drops queued tasks.
        backgroundExecutor.shutdownNow();
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Holds the last view that gained focus. Losing focus does not clear it.
            detailPanel = v;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (drawerLayout.o() && groupsRecyclerView.hasFocus()) {
                    drawerLayout.d();
                    focusContentGrid();
                    return true;
                }

                if (!drawerLayout.o()) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        // Only these five menu entries open the groups drawer on Right. Focus on
                        // any other view falls through to default handling.
                        int[] menuIds = {
                                R.id.menuFilmsClickable,
                                R.id.menuSeriesClickable,
                                R.id.menuChainesClickable,
                                R.id.menuSearchClickable,
                                R.id.menuSettingsClickable,
                        };

                        for (int id : menuIds) {
                            if (currentFocus.getId() == id) {
                                // Set before the drawer opens so the drawer-open handling can see
                                // the request.
                                menuFocusRequested = true;
                                openGroupsDrawer();
                                return true;
                            }
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (drawerLayout.o()) {
                    drawerLayout.d();
                    if (drawerReturnFocusView != null) {
                        drawerReturnFocusView.requestFocus();
                    }
                    return true;
                }

                if (recyclerView != null && recyclerView.hasFocus()) {
                    View focusedChild = recyclerView.getFocusedChild();
                    if (focusedChild != null) {
                        // The position is saved even when no menu icon is found and the key falls
                        // through.
                        lastFocusedPosition = RecyclerView.M(focusedChild);
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager instanceof GridLayoutManager && lastFocusedPosition != -1) {
                            // Example with 6 columns: positions 0, 6 and 12 are in the first
                            // column. Any other position keeps normal Left navigation.
                            int columns = ((GridLayoutManager) layoutManager).F;
                            // From the first column, move focus back to the side menu
                            if (columns > 0 && lastFocusedPosition % columns == 0) {
                                View menuIcon = findContentMenuIcon();
                                if (menuIcon != null) {
                                    menuIcon.requestFocus();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_BACK:
                // A held Back key, meaning repeat count 1 or more, goes straight to the exit
                // dialog. A single press is handled by the branches below.
                if (event.getRepeatCount() >= 1) {
                    showExitDialog();
                    return true;
                } else if (drawerLayout.o()) {
                    collapseMenu();
                    drawerLayout.d();
                    return true;
                } else {
                    // Back is consumed only when content focus was taken. Otherwise the default
                    // Back handling runs.
                    if (requestContentFocus()) {
                        return true;
                    }
                }
                break;


            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                View currentFocus = getCurrentFocus();
                // Enter or Center on the groups list itself is consumed here and never reaches the
                // list.
                if (currentFocus != null && currentFocus.getId() == R.id.recyclerViewGroups) {
                    drawerLayout.d();
                    return true;
                }

                if (currentFocus == searchView.findViewById(R.id.search_button)) {
                    openGlobalSearch();
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Navigation basique vers la ligne suivante dans la grille
                if (!gridMode && recyclerView.hasFocus() && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    View focusedChild = recyclerView.getFocusedChild();
                    if (focusedChild != null) {
                        int pos = RecyclerView.M(focusedChild);
                        GridLayoutManager glm = gridLayoutManager;
                        // Falls back to 6 columns when no grid manager is stored. For example,
                        // position 3 with 6 columns targets position 9.
                        int columns = glm != null ? glm.F : 6;
                        int nextPos = pos + columns;
                        if (nextPos < adapter.items.size()) {
                            View nextView = recyclerView.getLayoutManager().s(nextPos);
                            // A target row that is not laid out yet returns null, and the key goes
                            // to default handling.
                            if (nextView != null) {
                                nextView.requestFocus();
                                return true;
                            }
                        }
                    }
                }
                // Down always returns here, so it never reaches the shared return below.
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (groupPickerPopup != null) {
            groupPickerPopup.dismiss();
            groupPickerPopup = null;
        }

        // NO_POSITION is stored when nothing in the grid has focus, so a stale position from an
        // earlier pause is not reused.
        View focused = recyclerView.getFocusedChild();
        if (focused != null) {
            lastFocusedPosition = RecyclerView.M(focused);
        } else {
            lastFocusedPosition = RecyclerView.NO_POSITION;
        }
        // onResume checks this flag to call restoreFocus once.
        resumeFocusPending = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupVisibilityReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentWatchedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupsUpdatedReceiver);
        if (groupNameReceiver != null) {
            try {
                LocalBroadcastManager
                        .getInstance(this)
                        .unregisterReceiver(groupNameReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (groupOrderReceiver != null) {
            try {
                unregisterReceiver(groupOrderReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Position state goes to WaveIPTVPrefs, a different file from the IPTVPrefs settings read
        // elsewhere in this class.
        SharedPreferences prefs = getSharedPreferences("WaveIPTVPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Group and type are written only together, and only when both are known.
        if (currentGroupName != null && contentType != null) {
            migratePreferenceKey(editor, "lastGroup", currentGroupName);
            migratePreferenceKey(editor, "lastContentType", contentType);
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            firstVisiblePosition = ((GridLayoutManager) layoutManager).f1();
            if (firstVisiblePosition != -1) {
                // The key holds both type and group, for example
                // "lastFirstVisiblePosition_films_Action". A null part appears as "null" through
                // string concatenation.
                editor.putInt("lastFirstVisiblePosition_" + contentType + "_" + currentGroupName, firstVisiblePosition);
            }
        }

        editor.apply();
    }

    @Override
    public final void onResume() {
        super.onResume();

        SharedPreferences menuPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        boolean showProfileInMenu = menuPrefs.getBoolean("show_profile_in_menu", true);

        if (profileContainer != null) {
            // INVISIBLE keeps the profile area's space in the menu, unlike the drawer buttons
            // below, which use GONE.
            profileContainer.setVisibility(showProfileInMenu ? View.VISIBLE : View.INVISIBLE);

            configureMenuFocusOrder();
        }

        SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        boolean showDrawerButtons = prefs.getBoolean("show_drawer_buttons", true);

        int visibility = showDrawerButtons ? View.VISIBLE : View.GONE;

        // Focus is read before the buttons are hidden, because once they are GONE the focused view
        // may already have moved.
        View currentFocus = getCurrentFocus();
        boolean hadFocusOnFilterOrManage = !showDrawerButtons && (currentFocus == filterButton || currentFocus == manageGroupsButton);

        if (filterButton != null) {
            filterButton.setVisibility(visibility);
        }
        if (manageGroupsButton != null) {
            manageGroupsButton.setVisibility(visibility);
        }

        if (!showDrawerButtons) {
            if (activePlaylistLabel != null) {
                activePlaylistLabel.setVisibility(View.GONE);
            }
            if (customGroupsLabel != null) {
                customGroupsLabel.setVisibility(View.GONE);
            }
        }


        if (hadFocusOnFilterOrManage && animationsEnabled) {
            scrollToSelectedItem();
        }

        final SharedPreferences sp = getApplicationContext().getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        showWatchedBadge = sp.getBoolean("watched_movies_badge_enabled", false);
        // A full rebind happens only when the setting actually changed, not on every resume.
        if (adapter != null && adapter.watchedBadgeEnabled != showWatchedBadge) {
            adapter.watchedBadgeEnabled = showWatchedBadge;
            adapter.notifyDataSetChanged();
        }
        if (categoryAdapter != null) {
            categoryAdapter.setWatchedBadgeEnabled(showWatchedBadge);
        }

        refreshGroupCounts();

        if (updateViewModel != null) {
            DelayedRunnableHolder currentState = (DelayedRunnableHolder) ((FocusHighlightListener) updateViewModel.updateState.flow).getValue();

            if (currentState != null && !currentState.processing && currentState.status == DownloadStatus.COMPLETED) {
                // Reloads at most once per completed update. For example, completedAt 1000 with
                // lastCompletedTime 0 reloads and stores 1000; a later resume that still sees 1000
                // does nothing.
                if (currentState.completedAt > lastCompletedTime) {
                    loadGroupData();
                    lastCompletedTime = currentState.completedAt;
                }
            }
        }

        mainHandler.post(new GroupLoader(this, 0));

        LocalBroadcastManager.getInstance(this).registerReceiver(groupVisibilityReceiver, new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(contentWatchedReceiver, new IntentFilter("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED"));
        // Receivers are created once and reused on every resume. onPause unregisters them, so each
        // resume registers them exactly once again.
        if (groupNameReceiver == null) {
            groupNameReceiver = new FilmsReceiver(this, 1);
        }
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        groupNameReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED"));
        if (groupOrderReceiver == null) {
            groupOrderReceiver = new FilmsReceiver(
                    this,
                    2
            );
        }
        // This registration is context-wide and exported, so it receives this action from outside
        // the process as well as from this app.
        registerReceiver(
                groupOrderReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"),
                Context.RECEIVER_EXPORTED);


        // One-shot flag: the films content is loaded on this resume and the flag is cleared.
        if (allGroupEnabled) {
            loadFilmsContent();
            allGroupEnabled = false;
        }

        // Set by onPause, so focus is restored once per pause/resume cycle and not on the first
        // resume.
        if (resumeFocusPending) {
            resumeFocusPending = false;
            restoreFocus();
        }

        updateClearButton();
        updateViewModeToggleVisibility();

        // refreshContent runs in both branches. A non-empty pending set also reselects
        // lastFocusKey when animations are on and a key is known.
        if (!PendingIds.takePending().isEmpty()) {
            refreshContent();
            if (animationsEnabled && lastFocusKey != null && !lastFocusKey.isEmpty()) {
                selectGroup(lastFocusKey, 0L, false, null);
            }
        } else {
            refreshContent();
        }
    }

    public final void hideMenuTexts() {

        TextView tvMenuProfileName = findViewById(R.id.tvMenuProfileName);
        TextView tvMenuFilmsText = findViewById(R.id.tvMenuFilmsText);
        TextView tvMenuSeriesText = findViewById(R.id.tvMenuSeriesText);
        TextView tvMenuChainesText = findViewById(R.id.tvMenuChainesText);
        TextView tvMenuFavorisText = findViewById(R.id.tvMenuFavorisText);
        TextView tvMenuHistoryText = findViewById(R.id.tvMenuHistoryText);
        TextView tvMenuSearchText = findViewById(R.id.tvMenuSearchText);
        TextView tvMenuSettingsText = findViewById(R.id.tvMenuSettingsText);

        if (tvMenuProfileName != null) {
            tvMenuProfileName.setVisibility(View.GONE);
        }

        if (tvMenuFilmsText != null) {
            tvMenuFilmsText.setVisibility(View.GONE);
        }

        if (tvMenuSeriesText != null) {
            tvMenuSeriesText.setVisibility(View.GONE);
        }

        if (tvMenuChainesText != null) {
            tvMenuChainesText.setVisibility(View.GONE);
        }
        if (tvMenuFavorisText != null) {
            tvMenuFavorisText.setVisibility(View.GONE);
        }

        if (tvMenuHistoryText != null) {
            tvMenuHistoryText.setVisibility(View.GONE);
        }

        if (tvMenuSearchText != null) {
            tvMenuSearchText.setVisibility(View.GONE);
        }

        if (tvMenuSettingsText != null) {
            tvMenuSettingsText.setVisibility(View.GONE);
        }
    }

    public final boolean isVodGroupVisible(String groupName) {
        String name = resolveContentType(groupName);
        // All four conditions must hold: a special group id, a films or series type matched
        // case-insensitively, and neither favorites nor history mode.
        return isSpecialGroupId(currentGroupId) &&
                ("films".equalsIgnoreCase(name) || "series".equalsIgnoreCase(name)) &&
                !favoritesMode &&
                !historyMode;
    }

    public final void fadeOutMenu(Runnable onEnd) {

        TextView tvMenuProfileName = findViewById(R.id.tvMenuProfileName);
        TextView tvMenuFilmsText = findViewById(R.id.tvMenuFilmsText);
        TextView tvMenuSeriesText = findViewById(R.id.tvMenuSeriesText);
        TextView tvMenuChainesText = findViewById(R.id.tvMenuChainesText);
        TextView tvMenuFavorisText = findViewById(R.id.tvMenuFavorisText);
        TextView tvMenuHistoryText = findViewById(R.id.tvMenuHistoryText);

        TextView tvMenuSearchText = findViewById(R.id.tvMenuSearchText);

        TextView tvMenuSettingsText = findViewById(R.id.tvMenuSettingsText);

        final TextView[] allTextViews = {tvMenuProfileName, tvMenuFilmsText, tvMenuSeriesText, tvMenuChainesText, tvMenuFavorisText, tvMenuHistoryText, tvMenuSearchText, tvMenuSettingsText};
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        // A 50 ms fade from 1 to 0 over all menu labels. onEnd is handed to the end listener, not
        // run here.
        fadeAnimator.setDuration(50L);
        fadeAnimator.setInterpolator(new AccelerateInterpolator());

        fadeAnimator.addUpdateListener(new AlphaUpdateListener(allTextViews, 1));

        fadeAnimator.addListener(new FilmsHolderCallback(allTextViews, onEnd, false, 1));

        fadeAnimator.start();
    }

    public final void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AudioOffsetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_clear_history, null);
        builder.setView(dialogView);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        AlertDialog dialog = builder.create();

        // Cancel only dismisses the dialog. Confirm is handled by a listener that receives this
        // activity and the dialog.
        btnCancel.setOnClickListener(new DialogDismissListener4(dialog, 3));

        btnConfirm.setOnClickListener(new FilterOptionClickListener(this, dialog, 0));

        dialog.show();
    }

    public final void refreshContent() {
        // The cache and the preloaded-counts flag are reset before reloading, so counts are
        // recomputed for the new data.
        cache.clear();
        countsPreloaded = false;

        loadGroupData();

        // A single thread runs refresh tasks one at a time in submission order. It is recreated
        // after onDestroy or anything else has shut it down.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }

        executor.execute(new FilmsUiTask2(this, 16));
    }

    public final void showEmptyFavorites() {

        // favoritesFilter must be non-null. A value other than all, films or series leaves the
        // previous message text in place.
        if (favoritesFilter.equals("all")) {
            emptyMessageText.setText(getString(R.string.btn_aucun_favori_trouve));
        } else if (favoritesFilter.equals("films")) {
            emptyMessageText.setText(getString(R.string.btn_aucun_film_favori_trouve));
        } else if (favoritesFilter.equals("series")) {
            emptyMessageText.setText(getString(R.string.btn_aucune_serie_favorite_trouvee));
        }

        emptyMessageText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public final boolean isVodAllGroupEnabled(String name) {
        // Both the type check and the setting must pass. The setting defaults to off.
        return ("films".equalsIgnoreCase(name) || "series".equalsIgnoreCase(name))
                && getSharedPreferences("IPTVPrefs", MODE_PRIVATE).getBoolean("vod_all_group_enabled", false);
    }

    public final void showEmptyMessage(String message) {
        // Showing an empty state always releases groupLocked.
        groupLocked = false;
        String realMessage = null;
        // "Favoris" and "Historique de lecture" are exact-match markers, not group names. Any
        // other non-null value is a group name shown in the formatted message unless the device is
        // offline.
        if ("Favoris".equals(message)) {
            realMessage = getString(R.string.btn_vous_navez_pas_de_favoris);
        } else if ("Historique de lecture".equals(message)) {
            if ("series".equals(contentType)) {
                realMessage = getString(R.string.btn_vous_navez_pas_encore_regarde_de_serie);
            } else if ("films".equals(contentType)) {
                realMessage = getString(R.string.btn_vous_navez_pas_encore_regarde_de_film);
            } else {
                realMessage = getString(R.string.text_votre_historique_de_lecture);
            }
        } else if (message == null) {
            if (!isNetworkConnected) {
                realMessage = getString(R.string.btn_vous_netes_pas_connecte_a_internet);
            } else {
                realMessage = getString(R.string.text_aucun_contenu_disponible);
            }
        } else if (!isNetworkConnected) {
            realMessage = getString(R.string.btn_vous_netes_pas_connecte_a_internet);
        } else {
            realMessage = getString(R.string.btn_aucun_contenu_dans_le_groupe_format, message);
        }
        emptyMessageText.setText(realMessage);
        emptyMessageText.setVisibility(View.VISIBLE);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public final void pulseDetailsThen(Runnable after) {
        View details = findViewById(R.id.rlSelectedFilmDetails);
        // When the panel is detached or has zero size, there is nothing to animate. after runs at
        // once and alpha is reset to 1.
        if (details == null || !details.isAttachedToWindow() || details.getWidth() == 0 || details.getHeight() == 0) {
            after.run();
            if (details != null) details.setAlpha(1f);
            return;
        }
        // A pulse already in flight is cancelled first so two pulses never fight over alpha.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        details.animate().cancel();

        // A hardware layer lets the alpha change without redrawing the view on each frame.
        details.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        details.setAlpha(1f);

        // The pulse dips to 0.65 over 120 ms, then returns to 1 over 180 ms, 300 ms in total.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(details, View.ALPHA, 1f, 0.65f);
        fadeOut.setDuration(120);
        fadeOut.setInterpolator(decelerateInterpolator);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(details, View.ALPHA, 0.65f, 1f);
        fadeIn.setDuration(180);
        fadeIn.setInterpolator(decelerateInterpolator);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeOut, fadeIn);
        // after is tied to the fade-out half, not to the whole set.
        fadeOut.addListener(new z_2(after, 1));

        animatorSet.addListener(new FilmsHolderCallback(this, details, 3));
        animatorSet.start();
    }

    // True when the given value differs from the stored baseline id or time
    public final boolean isChangedSince(Long current, long groupId) {
        // A null current always gives false. current is compared with baselineTime through
        // Long.equals on the boxed value.
        return current != null && (groupId != baselineId || !current.equals(baselineTime));
    }

    public final void showExitDialog() {
        boolean exitWithoutConfirmation = false;
        try {
            SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
            // A missing setting means exit without confirmation. If reading the preferences
            // throws, the flag stays false and the dialog is shown.
            exitWithoutConfirmation = prefs.getBoolean("exit_without_confirmation", true);
        } catch (Exception e) {
        }

        if (exitWithoutConfirmation) {
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            // finishAffinity closes every activity in this task, not only this one.
            finishAffinity();
            return;
        }

        // Prevents stacking a second exit dialog on one already showing.
        if (exitDialog != null && exitDialog.isShowing()) {
            return; // already visible
        }

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);

        TextView tvExitTitle = dialogView.findViewById(R.id.tvExitTitle);
        TextView tvExitMessage = dialogView.findViewById(R.id.tvExitMessage);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(dialogView);
        builder.setCancelable(true);

        exitDialog = builder.create();

        if (btnCancel != null) {
            btnCancel.setOnClickListener(new FilmsClickListener(this, 6));
        }

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new FilmsClickListener(this, 7));
        }

        exitDialog.show();

        if (btnConfirm != null) {
            // Focus is requested after show(), once the dialog's views are attached, so Confirm
            // starts focused.
            btnConfirm.requestFocus();
        }
    }


}
