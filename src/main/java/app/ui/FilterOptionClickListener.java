/*
 * Handles clicks on the filter menu's option buttons, choosing its action from the option number
 * fixed at construction. Options 0 and 1 close the dialog, show a toast and run a FilmsDbTask on a
 * new single-thread executor: kind 1 for history, kind 0 for favorites. Options 2 to 4 set the
 * activity's favoritesFilter, and 5 and above set pendingMessage. In those cases the dialog closes
 * and a FilmsUiTask refresh is posted only when the value actually changed.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listener unique pour les boutons d'options du menu de filtre.
 *
 * Paramètre 'option' :
 * 0 = suppression historique
 * 1 = suppression favoris
 * 2, 3, 4 = favoritesFilter "all", "films", "series"
 * 5, 6, 7 = pendingMessage "all", "films", "series"
 *
 */
public final class FilterOptionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value above 6 behaves like 7 and sets pendingMessage to
     * series.
     */
    public final int option;
    public final FilmsActivity activity;
    public final AlertDialog dialog;

    public FilterOptionClickListener(FilmsActivity activity, AlertDialog dialog, int option) {
        this.option = option;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (option) {
            case 0: {
                dialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.toast_removing_history), Toast.LENGTH_SHORT).show();
                // A fresh executor is created on each click; it both runs the task and is handed
                // to it as its second argument.
                ExecutorService service = Executors.newSingleThreadExecutor();
                CompletableFuture.runAsync(new FilmsDbTask(activity, service, 1), service);
                break;
            }
            case 1: {
                dialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.toast_removing_favorites), Toast.LENGTH_SHORT).show();
                ExecutorService service = Executors.newSingleThreadExecutor();
                CompletableFuture.runAsync(new FilmsDbTask(activity, service, 0), service);
                break;
            }
            case 2: {
                // The old value is read before overwriting, so picking the current choice again
                // (e.g. all while already all) skips the refresh; favoritesFilter must be non-null
                // here because equals is called on it.
                String oldSubtitle = activity.favoritesFilter;
                activity.favoritesFilter = "all";
                // The dialog is dismissed whether or not the value changed.
                dialog.dismiss();
                if (!oldSubtitle.equals("all"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 18));
                break;
            }
            case 3: {
                String oldSubtitle = activity.favoritesFilter;
                activity.favoritesFilter = "films";
                dialog.dismiss();
                if (!oldSubtitle.equals("films"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 19));
                break;
            }
            case 4: {
                String oldSubtitle = activity.favoritesFilter;
                activity.favoritesFilter = "series";
                dialog.dismiss();
                if (!oldSubtitle.equals("series"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 15));
                break;
            }
            case 5: {
                // Same pattern as the favorites cases, applied to pendingMessage with FilmsUiTask
                // kinds 3, 4 and 6.
                String oldSubtitle = activity.pendingMessage;
                activity.pendingMessage = "all";
                dialog.dismiss();
                if (!oldSubtitle.equals("all"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 3));
                break;
            }
            case 6: {
                String oldSubtitle = activity.pendingMessage;
                activity.pendingMessage = "films";
                dialog.dismiss();
                if (!oldSubtitle.equals("films"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 4));
                break;
            }
            default: {
                String oldSubtitle = activity.pendingMessage;
                activity.pendingMessage = "series";
                dialog.dismiss();
                if (!oldSubtitle.equals("series"))
                    activity.runOnUiThread(new FilmsUiTask(activity, 6));
                break;
            }
        }
    }
}
