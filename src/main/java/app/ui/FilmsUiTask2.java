/*
 * Runnable whose mode, fixed at construction, picks one of many small films-screen actions:
 * toasts, focus moves, content and cache refreshes, and group loading. Mode 16 queries groups and
 * counts inside run. Mode 25 and the default mode also query inside run, then hand view work back
 * through runOnUiThread or the activity's main handler. The remaining modes touch views directly,
 * which Android allows only on the main thread. Apart from the mode, the only state is the shared
 * FilmsActivity reference.
 */
package app.ui;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;
import app.session.SessionManager2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class FilmsUiTask2 implements Runnable {
    public final int mode;

    public FilmsUiTask2(FilmsActivity filmsActivity, int mode) {
        this.mode = mode;
        this.activity = filmsActivity;
    }

    public final FilmsActivity activity;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Duration 0 is Toast.LENGTH_SHORT; modes 0, 4 and 6 show the same session error
                // message.
                Toast.makeText(activity, activity.getString(R.string.text_erreur_session_utilisateur), 0).show();
                return;
            }
            case 1: {
                FilmsActivity filmsActivity = activity;
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                Toast.makeText(filmsActivity, filmsActivity.getString(R.string.toast_history_deleted), 0).show();
                // The cache and counts flag are reset first. The content list reloads only when
                // the history category is the one shown, and the clear button is updated in every
                // case.
                AppCache.clear();
                filmsActivity.countsPreloaded = false;
                String category = filmsActivity.currentCategory;
                if (category != null && category.equals(filmsActivity.getString(R.string.text_historique_de_lecture))) {
                    filmsActivity.loadFilmsContent();
                }
                filmsActivity.updateClearButton();
                return;
            }
            case 2: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                Toast.makeText(activity, activity.getString(R.string.toast_error_deleting_history), 0).show();
                return;
            }
            case 3: {
                FilmsActivity activity = this.activity;
                // Used when the playlist has no groups; the text is set before the message becomes
                // visible.
                activity.emptyMessageText.setText(activity.getString(R.string.btn_aucun_groupe_dans_cette_playlist));
                // The message replaces the list.
                activity.emptyMessageText.setVisibility(View.VISIBLE);
                activity.recyclerView2.setVisibility(View.GONE);
                return;
            }
            case 4: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                Toast.makeText(activity, activity.getString(R.string.text_erreur_session_utilisateur), 0).show();
                return;
            }
            case 5: {
                // The first item gets focus only if it is currently laid out; otherwise
                // findViewByPosition returns null and nothing is focused.
                View view = activity.recyclerView2.getLayoutManager().findViewByPosition(0);
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            }
            case 6: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                Toast.makeText(activity, activity.getString(R.string.text_erreur_session_utilisateur), 0).show();
                return;
            }
            case 7: {
                FilmsActivity filmsActivity = activity;
                View view = filmsActivity.recyclerView2;
                // Focus moves only when the list does not already hold it, so an item that has
                // focus keeps it. Position -1 means no item is fully visible, and each null step
                // ends the task without action.
                if (view != null && !view.hasFocus()) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) filmsActivity.recyclerView2.getLayoutManager();
                    if (linearLayoutManager != null) {
                        int position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        if (position != -1) {
                            View itemView = linearLayoutManager.findViewByPosition(position);
                            if (itemView != null) {
                                itemView.requestFocus();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                // Both flags are cleared after content takes focus, then the focus state is logged
                // under a tag naming this step.
                filmsActivity.focusContentView();
                filmsActivity.focusRequested = false;
                filmsActivity.hasContentType = false;
                filmsActivity.logFocusState("onGroupSelected:postMenuFocus");
                return;
            }
            case 9: {
                FilmsActivity filmsActivity = activity;
                // The first item's view is preferred; when it is not laid out, the RecyclerView
                // itself takes focus instead.
                View view = filmsActivity.recyclerView2.getLayoutManager().findViewByPosition(0);
                if (view != null) {
                    view.requestFocus();
                } else {
                    filmsActivity.recyclerView2.requestFocus();
                }
                filmsActivity.logFocusState("onGroupSelected:postRvFocus");
                return;
            }
            case 10: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.scheduleFocusRestore();
                return;
            }
            case 11: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                Toast.makeText(activity, activity.getString(R.string.toast_group_locked_press_ok), 0).show();
                return;
            }
            case 12: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Duration 1 is Toast.LENGTH_LONG, so the database insertion error stays on screen
                // longer than the other toasts.
                Toast.makeText(activity, activity.getString(R.string.error_insertion_base_donnees), 1).show();
                return;
            }
            case 13:
                activity.drawerLayout.openDrawer(android.view.Gravity.START);
                return;
            case 14: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                // The session error appears both in the empty-message area and as a toast.
                filmsActivity.showEmptyMessage("Erreur de session");
                Toast.makeText(filmsActivity, filmsActivity.getString(R.string.toast_session_invalide), 0).show();
                return;
            }
            case 15: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // When no menu icon is found, focus stays where it is.
                View menuIcon = activity.findContentMenuIcon();
                if (menuIcon != null) {
                    menuIcon.requestFocus();
                    return;
                }
                return;
            }
            case 16: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                try {
                    // Groups for both content types are cached under the keys films and series,
                    // then counts are preloaded. An exception stops the remaining steps with no
                    // message, so the films entry may be stored while the series one is not.
                    List filmGroups = filmsActivity.loadGroups(filmsActivity.database, "films");
                    HashMap map = filmsActivity.cache;
                    map.put("films", filmGroups);
                    map.put("series", filmsActivity.loadGroups(filmsActivity.database, "series"));
                    filmsActivity.preloadGroupCounts();
                    return;
                } catch (Exception unused) {
                    return;
                }
            }
            case 17: {
                FilmsActivity filmsActivity = activity;
                // Focus is restored only when the pending flag is set.
                if (filmsActivity.resumeFocusPending) {
                    filmsActivity.restoreFocus();
                    return;
                }
                return;
            }
            case 18: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.requestListFocus();
                return;
            }
            case 19: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.showFavorites();
                return;
            }
            case 20: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.showHistory();
                return;
            }
            case 21: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                filmsActivity.clearDetails();
                filmsActivity.toggleGroupedView();
                return;
            }
            case 22: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.loadMoreItems();
                return;
            }
            case 23: {
                FilmsActivity filmsActivity = activity;
                // selectedIndex is an adapter position. The holder is null when that item is not
                // bound, and then the RecyclerView takes focus instead.
                RecyclerView.ViewHolder holder = filmsActivity.recyclerView2.findViewHolderForAdapterPosition(filmsActivity.selectedIndex);
                View itemView = holder != null ? holder.itemView : null;
                if (itemView != null) {
                    itemView.requestFocus();
                    return;
                } else {
                    filmsActivity.recyclerView2.requestFocus();
                    return;
                }
            }
            case 24: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                ArrayList arrayList = new ArrayList();
                if (filmsActivity.recyclerView != null) {
                    if (!arrayList.isEmpty()) {
                        // Groups are sorted by the int key from GroupSortKey mode 2. The adapter's
                        // type tag is SERIE when the content type equals series in any letter
                        // case, else VOD.
                        arrayList.sort(Comparator.comparingInt(new ui.GroupSortKey(2)));
                        FilmsAdapter filmsAdapter = new FilmsAdapter(filmsActivity, arrayList, new FilmsLoadCallback(filmsActivity, 2), "series".equalsIgnoreCase(filmsActivity.contentType) ? "SERIE" : "VOD");
                        filmsActivity.recyclerView.setAdapter(filmsAdapter);
                        String groupName = filmsActivity.subtitle;
                        // Position of the group whose displayed name matches, or -1
                        int index = 0;
                        if (groupName != null) {
                            while (true) {
                                if (index >= arrayList.size()) {
                                    index = -1;
                                    break;
                                }
                                GroupEntity groupEntity = (GroupEntity) arrayList.get(index);
                                // The displayed name is the custom name when set, else the
                                // original name, and null entries are skipped. For example, with
                                // subtitle Action and groups [original Drama] and [custom Action,
                                // original Films], the loop stops at index 1.
                                if (groupEntity != null && groupName.equals(groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName())) {
                                    break;
                                } else {
                                    index++;
                                }
                            }
                        } else {
                            index = -1;
                        }
                        if (index != -1) {
                            RecyclerView recyclerView = filmsActivity.recyclerView;
                            // A match scrolls the list to that group through RecyclerScrollTask
                            // mode 1; with no match or no subtitle, PostedFocusRunnable mode 3 is
                            // posted instead. Posting defers either task to a later pass of the
                            // main thread's queue, after the new adapter is set.
                            recyclerView.post(new RecyclerScrollTask(recyclerView, index, 1));
                        } else {
                            RecyclerView recyclerView = filmsActivity.recyclerView;
                            recyclerView.post(new ui.PostedFocusRunnable(recyclerView, 3));
                        }
                    } else {
                        // An empty list removes the adapter so earlier groups do not stay on
                        // screen.
                        filmsActivity.recyclerView.setAdapter(null);
                    }
                }
                return;
            }
            case 25: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                try {
                    AppDatabase database = AppDatabase.getInstance(filmsActivity);
                    "series".equalsIgnoreCase(filmsActivity.contentType);
                    // Groups for the current content type are loaded here and passed to
                    // FilmListRunnable mode 0 on the UI thread. Any exception, including one from
                    // getInstance, sends FilmsUiTask mode 7 to the UI thread instead.
                    filmsActivity.runOnUiThread(new FilmListRunnable(filmsActivity, filmsActivity.loadGroups(database, filmsActivity.contentType), 0));
                    return;
                } catch (Exception unused) {
                    filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 7));
                    return;
                }
            }
            case 26: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.ensureListFocus();
                return;
            }
            case 27: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.startTitleTransition("series");
                return;
            }
            case 28: {
                FilmsActivity activity2 = activity;
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                AppCache.clear();
                // The cache and counts flag are reset before FilmsUiTask mode 2 is handed to the
                // UI thread.
                activity2.countsPreloaded = false;
                activity2.runOnUiThread(new FilmsUiTask(activity2, 2));
                return;
            }
            default: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                try {
                    AppDatabase database = AppDatabase.getInstance(filmsActivity);
                    // Looks up the group named after the current category within the session's
                    // playlist. A found group goes to GroupLoadTask2 mode 1 through the main
                    // handler, together with the category and content type; no match or an
                    // exception does nothing.
                    GroupEntity group = database.groupDao().findByPlaylistAndName(SessionManager2.get(filmsActivity).getPlaylistId(), filmsActivity.currentCategory);
                    if (group != null) {
                        filmsActivity.mainHandler.post(new GroupLoadTask2(filmsActivity, group, filmsActivity.currentCategory, filmsActivity.contentType, 1));
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            }
        }
    }
}
