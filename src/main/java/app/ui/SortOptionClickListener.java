/*
 * Maps a tapped dialog option to the sort key that FilmsActivity.sortItems takes, applies it, then
 * closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

/** One option of the sort dialog: 0 by name, 1 by release date, 2 by date added, 3 by rating. */
public final class SortOptionClickListener implements View.OnClickListener {
    /**
     * This is indexed by code, so code must be 0 to 3, or the array access throws. For example,
     * code 2 sorts by "date_ajout".
     */
    private static final String[] OPTIONS = {"nom", "date", "date_ajout", "note"};

    public final FilmsActivity activity;
    public final View dialogView;
    public final AlertDialog dialog;
    public final int code;

    public SortOptionClickListener(FilmsActivity activity, View dialogView, AlertDialog dialog, int code) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.dialog = dialog;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        activity.sortItems(dialogView, OPTIONS[code]);
        // The dialog is dismissed only after sortItems returns.
        dialog.dismiss();
    }
}
