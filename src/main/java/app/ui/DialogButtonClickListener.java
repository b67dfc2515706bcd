/*
 * Handles the confirm tap of a rename dialog. Every mode other than 2 just closes the dialog. For
 * mode 2 it reads the trimmed name, keeps the dialog open with an error when the name is empty,
 * and otherwise closes it and renames the group at index through a FavoritesLoadTask on the
 * fragment's executor.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.GroupListFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.oscar.flix.R;

/**
 * Confirm button of a rename dialog (set in DialogShowAction). Mode 2: a group of the group
 * management list; the new name is written by FavoritesLoadTask kind 1. An empty name is refused.
 */
public final class DialogButtonClickListener implements View.OnClickListener {
    public final Object fragment;
    public final TextInputEditText input;
    public final AlertDialog dialog;
    public final Object value;
    public final int index;
    public final int mode;

    public DialogButtonClickListener(Object fragment, TextInputEditText input, AlertDialog dialog, Object value, int index, int mode) {
        this.fragment = fragment;
        this.input = input;
        this.dialog = dialog;
        this.value = value;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        // Trimmed, so a name made only of spaces counts as empty.
        String name = input != null && input.getText() != null ? input.getText().toString().trim() : "";
        if (mode != 2) {
            dialog.dismiss();
            return;
        }
        GroupListFragment f = (GroupListFragment) fragment;
        if (name.isEmpty()) {
            input.setError(f.getString(R.string.custom_groups_dialog_name_hint));
            return;
        }
        dialog.dismiss();
        // No task runs when the name equals value or when index falls outside f.groups (e.g. index
        // 5 with 5 groups). The dialog is already closed either way.
        if (name.equals(value) || index < 0 || index >= f.groups.size()) {
            return;
        }
        f.executor.execute(new FavoritesLoadTask(f, f.groups.get(index).id, name, index, 1));
    }
}
