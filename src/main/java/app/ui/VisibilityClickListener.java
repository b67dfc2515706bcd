/*
 * A click handler for ChannelVisibilityListFragment whose mode selects one of four actions. It can
 * toggle the visibility of every channel in the background, cycle the alphabetical sort of the
 * current group, or ask for confirmation before resetting the channel order or the channel names.
 * Each action does nothing when its precondition fails: no channels loaded, a toggle already
 * running, or no sort view model.
 */
package app.ui;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;

import ui.FilterState;

public final class VisibilityClickListener implements View.OnClickListener {
    public final ChannelVisibilityListFragment fragment;
    public final int mode;

    public VisibilityClickListener(ChannelVisibilityListFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        ChannelVisibilityListFragment f = fragment;
        // Java matches case labels by value, so the default branch placed between cases 0 and 1
        // runs only for modes other than 0, 1 and 2. Its break keeps it from falling into case 1.
        switch (mode) {
            case 0:
                // bascule la visibilité de toutes les chaînes en arrière-plan
                if (!f.channels.isEmpty() && !f.sorting) {
                    boolean hasVisible = f.hasHiddenChannels();
                    // sorting is set before the button is refreshed and the task is submitted, so
                    // the check above ignores a second click during the background work.
                    f.sorting = true;
                    f.updateToggleAllButton();
                    f.executor.execute(new ToggleVisibilityTask(f, hasVisible, 0));
                }
                break;
            default:
                // tri alphabétique : croissant, puis décroissant, puis aucun
                if (f.sortViewModel != null) {
                    // Sort state is kept per group id. A null or NONE state becomes ALPHA_ASC,
                    // ALPHA_ASC becomes ALPHA_DESC, and ALPHA_DESC returns to NONE.
                    androidx.lifecycle.MutableLiveData<FilterState> liveData = f.sortViewModel.getSortState(f.groupId);
                    FilterState current = (FilterState) liveData.getValue();
                    FilterState nextState = FilterState.ALPHA_ASC;
                    if (current == FilterState.ALPHA_ASC) {
                        nextState = FilterState.ALPHA_DESC;
                    } else if (current == FilterState.ALPHA_DESC) {
                        nextState = FilterState.NONE;
                    }
                    // setValue must run on the main thread, which holds here because click
                    // callbacks are delivered there.
                    liveData.setValue(nextState);
                }
                break;
            case 1:
                // réinitialisation de l'ordre
                if (!f.channels.isEmpty()) {
                    // requireContext throws IllegalStateException when the fragment is not
                    // attached. The context is wrapped in AppTheme so the Material dialog takes
                    // its styling from that theme.
                    androidx.appcompat.view.ContextThemeWrapper themedContext = new androidx.appcompat.view.ContextThemeWrapper(f.requireContext(), R.style.AppTheme);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(themedContext);
                    builder.setTitle(R.string.dialog_reset_order_title);
                    builder.setMessage(R.string.dialog_reset_order_message);
                    androidx.appcompat.app.AlertDialog dialog = builder
                            .setPositiveButton(R.string.btn_confirmer, new ChannelVisibilityClickListener(f, 2))
                            .setNegativeButton(R.string.text_annuler, new ChannelVisibilityClickListener(f, 3))
                            .create();
                    com.bumptech.glide.RemoteFocus.prepareDialog(dialog, null);
                    // Confirm and cancel use ChannelVisibilityClickListener codes 2 and 3, and the
                    // dismiss listener uses code 1; the names dialog below uses 0, 1 and 0.
                    dialog.setOnDismissListener(new ResetDialogDismissListener(f, 1));
                    dialog.show();
                }
                break;
            case 2:
                // réinitialisation des noms
                if (!f.channels.isEmpty()) {
                    androidx.appcompat.view.ContextThemeWrapper themedContext = new androidx.appcompat.view.ContextThemeWrapper(f.requireContext(), R.style.AppTheme);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(themedContext);
                    builder.setTitle(R.string.dialog_reset_names_title);
                    builder.setMessage(R.string.dialog_reset_names_message);
                    androidx.appcompat.app.AlertDialog dialog = builder
                            .setPositiveButton(R.string.btn_confirmer,new ChannelVisibilityClickListener(f, 0))
                            .setNegativeButton(R.string.text_annuler, new ChannelVisibilityClickListener(f, 1))
                            .create();
                    com.bumptech.glide.RemoteFocus.prepareDialog(dialog, null);
                    dialog.setOnDismissListener(new ResetDialogDismissListener(f, 0));
                    dialog.show();
                }
                break;
        }
    }
}
