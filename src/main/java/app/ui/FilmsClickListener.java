/*
 * Handles clicks for the films screen's buttons and menu entries, choosing behaviour from the
 * action code set at construction. Each case reads or changes the activity's shared state, such as
 * the current category, content type, favorites and history modes and the view kept as
 * drawerReturnFocusView, then opens another screen, shows a dialog or hands a task to the
 * activity. Any value not listed, such as 19, falls into the default branch.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import app.listener.ListenerAdapter;
import app.util.AppUtils;
import app.util.SettingsStore;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.MainActivity2;
import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.SettingsActivity;

public final class FilmsClickListener implements View.OnClickListener {
    public final int action;
    public final FilmsActivity activity;

    /**
     * One listener instance serves one control; the int selects which switch case onClick runs.
     */
    public FilmsClickListener(FilmsActivity filmsActivity, int i) {
        this.action = i;
        this.activity = filmsActivity;
    }

    @Override
    public final void onClick(View v) {
        FilmsActivity filmsActivity = this.activity;
        switch (this.action) {
            case 0:
                // Before opening playlist management, the activity records that favorites are
                // pending and that the filter button is the view to refocus.
                filmsActivity.favoritesPending = true;
                filmsActivity.pendingFocusView = filmsActivity.filterButton;
                filmsActivity.startActivity(new Intent(filmsActivity, PlaylistManagementActivity.class));
                break;
            case 1: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // The group-management task is not run directly but handed to AppUtils.runGuarded
                // together with the localized label.
                AppUtils.runGuarded(filmsActivity, filmsActivity.getString(R.string.group_action_manage_custom_groups_label), new ListenerAdapter(filmsActivity, 12));
                break;
            }
            case 2: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Same guarded path for history, with the clicked view passed on to the history
                // task.
                AppUtils.runGuarded(filmsActivity, "historique", new HistoryActionRunnable(filmsActivity, v, false, 12));
                break;
            }
            case 3: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.startActivity(new Intent(filmsActivity, GlobalSearchActivity.class));
                // The clicked view is stored as drawerReturnFocusView and focused; cases 4, 16, 17
                // and 18 do the same after their own action.
                filmsActivity.drawerReturnFocusView = v;
                v.requestFocus();
                break;
            }
            case 4: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.startActivity(new Intent(filmsActivity, SettingsActivity.class));
                filmsActivity.drawerReturnFocusView = v;
                v.requestFocus();
                break;
            }
            case 5: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Logs the category and both mode flags before a filter dialog is chosen.
                StringBuilder sb = new StringBuilder("btnFilter onClick - currentGroup: ");
                sb.append(filmsActivity.currentCategory);
                sb.append(", isShowingFavorites: ");
                sb.append(filmsActivity.favoritesMode);
                sb.append(", isShowingHistory: ");
                androidx.media3.exoplayer.analytics.InlineHelpers.logAppended(sb, filmsActivity.historyMode, "FadeMove");
                String str = filmsActivity.currentCategory;
                // The category is checked before the mode flags: Favoris opens the favorites
                // dialog and the localized history title opens the history dialog whatever the
                // flags say; with neither, favoritesMode wins over historyMode, and with no match
                // nothing is shown. Example: category Favoris with historyMode true gives the
                // favorites filter dialog.
                boolean isHistory = str != null && str.equals(filmsActivity.getString(R.string.text_historique_de_lecture));
                String str2 = filmsActivity.currentCategory;
                if (str2 != null && str2.equals("Favoris")) {
                    filmsActivity.showFavoritesFilterDialog();
                } else if (isHistory) {
                    filmsActivity.showHistoryFilterDialog();
                } else if (filmsActivity.favoritesMode) {
                    filmsActivity.showFavoritesFilterDialog();
                } else if (filmsActivity.historyMode) {
                    filmsActivity.showHistoryFilterDialog();
                }
                break;
            }
            case 6:
                // Closes the exit dialog and stays on the screen; case 7 also calls
                // finishAffinity, which finishes this activity and those below it in the task that
                // share its affinity.
                filmsActivity.exitDialog.dismiss();
                break;
            case 7:
                filmsActivity.exitDialog.dismiss();
                filmsActivity.finishAffinity();
                break;
            case 8: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Builds a confirmation dialog for deleting favorites: cancel gets a dismiss
                // listener and confirm gets a FilterOptionClickListener, both given the same
                // dialog instance.
                AlertDialog.Builder builder = new AlertDialog.Builder(filmsActivity, R.style.AlertDialogTheme);
                View viewInflate = filmsActivity.getLayoutInflater().inflate(R.layout.delete_favorites_dialog, null);
                builder.setView(viewInflate);
                Button button = (Button) viewInflate.findViewById(R.id.btnCancel);
                Button button2 = (Button) viewInflate.findViewById(R.id.btnConfirm);
                AlertDialog alertDialogCreate = builder.create();
                button.setOnClickListener(new DialogDismissListener4(alertDialogCreate, 2));
                button2.setOnClickListener(new FilterOptionClickListener(filmsActivity, alertDialogCreate, 1));
                alertDialogCreate.show();
                break;
            }
            case 9: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Cases 9 and 11 both open the clear-history dialog.
                filmsActivity.showClearHistoryDialog();
                break;
            }
            case 10: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                AlertDialog.Builder builder2 = new AlertDialog.Builder(filmsActivity, R.style.AlertDialogTheme);
                View viewInflate2 = filmsActivity.getLayoutInflater().inflate(R.layout.sort_dialog, null);
                // sortByDate is used without a null check, so sort_dialog must contain that id;
                // the same holds for sortByName, sortByAddDate and sortByRating below, while
                // sortByType is optional.
                View viewFindViewById = viewInflate2.findViewById(R.id.sortByDate);
                // Sort by date is shown in favorites mode or for "series" content and hidden
                // otherwise. The check near the end of this case decides whether it gets a
                // listener, so both conditions must stay in step.
                if (!filmsActivity.favoritesMode) {
                    String str3 = filmsActivity.contentType;
                    if (str3 == null || !str3.equals("series")) {
                        viewFindViewById.setVisibility(View.GONE);
                    } else {
                        viewFindViewById.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewFindViewById.setVisibility(View.VISIBLE);
                }
                View viewFindViewById2 = viewInflate2.findViewById(R.id.sortByType);
                if (viewFindViewById2 != null) {
                    viewFindViewById2.setVisibility(View.GONE);
                }
                builder2.setView(viewInflate2);
                AlertDialog alertDialogCreate2 = builder2.create();
                View viewFindViewById3 = viewInflate2.findViewById(R.id.sortByName);
                View viewFindViewById4 = viewInflate2.findViewById(R.id.sortByAddDate);
                View viewFindViewById5 = viewInflate2.findViewById(R.id.sortByRating);
                // Sort codes passed to SortOptionClickListener are 0 for name, 1 for date, 2 for
                // add date and 3 for rating, each listener sharing the inflated view and the
                // dialog.
                viewFindViewById3.setOnClickListener(new SortOptionClickListener(filmsActivity, viewInflate2, alertDialogCreate2, 0));
                String str4;
                if (filmsActivity.favoritesMode || ((str4 = filmsActivity.contentType) != null && str4.equals("series"))) {
                    viewFindViewById.setOnClickListener(new SortOptionClickListener(filmsActivity, viewInflate2, alertDialogCreate2, 1));
                }
                viewFindViewById4.setOnClickListener(new SortOptionClickListener(filmsActivity, viewInflate2, alertDialogCreate2, 2));
                viewFindViewById5.setOnClickListener(new SortOptionClickListener(filmsActivity, viewInflate2, alertDialogCreate2, 3));
                alertDialogCreate2.show();
                // The name option is focused once the dialog is showing, making it the first
                // focused entry.
                viewFindViewById3.requestFocus();
                break;
            }
            case 11: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.showClearHistoryDialog();
                break;
            }
            case 12:
                // Collapses the search view to its icon before opening global search; cases 13 and
                // 14 open global search without touching it.
                filmsActivity.searchView.setIconified(true);
                filmsActivity.openGlobalSearch();
                break;
            case 13: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.openGlobalSearch();
                break;
            }
            case 14: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.openGlobalSearch();
                break;
            }
            case 15: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Profile selection starts for a result with request code 4, which the activity's
                // result handling has to match.
                filmsActivity.startActivityForResult(new Intent(filmsActivity, ProfileSelectionActivity.class), 4);
                break;
            }
            case 16: {
                // Switches the screen to films: the current category becomes the subtitle, the
                // menu fades out with a refresh task, the filter is hidden, favorites and history
                // modes are cleared, and the indicator and header are hidden. Case 17 does the
                // same for series with a different follow-up task.
                filmsActivity.contentType = "films";
                filmsActivity.subtitle = filmsActivity.currentCategory;
                filmsActivity.fadeOutMenu(new RefreshRunnable(filmsActivity, 1));
                filmsActivity.drawerReturnFocusView = v;
                v.requestFocus();
                filmsActivity.setFilterVisible(false);
                filmsActivity.favoritesMode = false;
                filmsActivity.historyMode = false;
                // favorisIndicator and headerView may be null, so each is checked before hiding.
                View view = filmsActivity.favorisIndicator;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (filmsActivity.headerView != null) {
                    filmsActivity.headerView.setVisibility(View.GONE);
                }
                break;
            }
            case 17: {
                filmsActivity.contentType = "series";
                filmsActivity.subtitle = filmsActivity.currentCategory;
                filmsActivity.fadeOutMenu(new FilmsUiTask2(filmsActivity, 27));
                filmsActivity.drawerReturnFocusView = v;
                v.requestFocus();
                filmsActivity.setFilterVisible(false);
                filmsActivity.favoritesMode = false;
                filmsActivity.historyMode = false;
                View view2 = filmsActivity.favorisIndicator;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (filmsActivity.headerView != null) {
                    filmsActivity.headerView.setVisibility(View.GONE);
                }
                break;
            }
            case 18: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.startActivity(new Intent(filmsActivity, MainActivity2.class));
                filmsActivity.drawerReturnFocusView = v;
                v.requestFocus();
                break;
            }
            default: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // Reached by any unlisted code: the favorites task goes through
                // AppUtils.runGuarded with the label favoris and the clicked view.
                AppUtils.runGuarded(filmsActivity, "favoris", new SettingsStore(filmsActivity, v, 11));
                break;
            }
        }
    }
}
