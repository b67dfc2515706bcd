/*
 * Runnable that performs one of three actions for the group at position, chosen by mode. Mode 0
 * gives focus to the bound item view if one exists. Mode 1 opens a rename dialog for that group,
 * or goes through AppUtils.requirePremium when customGroupsMode is off. Any other mode focuses the
 * item directly, or, when its view is not laid out, scrolls to it and posts a mode 0 task to focus
 * it afterwards.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;

import androidx.media3.ui.o_2;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RemoteFocus;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;
import com.albevo.wave_iptv.GroupListFragment;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import app.util.AppUtils;
import app.util.TaggedDelegate;

public final class GroupListTask implements Runnable {

    public final int mode;
    public final GroupListFragment fragment;
    public final int position;

    public GroupListTask(GroupListFragment fragment, int position, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Nothing happens when no view holder is bound at this position.
                RecyclerView.ViewHolder vh = fragment.recyclerView.findViewHolderForAdapterPosition(position);
                View repV;
                if (vh != null && (repV = vh.itemView) != null) {
                    repV.requestFocus();
                }
                break;
            }
            case 1: {
                GroupListFragment fragment = this.fragment;
                // Outside custom groups mode no dialog opens; the menu title and a TaggedDelegate
                // with tag 12 go to AppUtils.requirePremium, and only while the fragment is added,
                // because requireActivity throws when it is not.
                if (!fragment.customGroupsMode) {
                    String menuTitle = fragment.getString(R.string.menu_gestion_des_groupes);
                    if (fragment.isAdded()) {
                        AppUtils.requirePremium(fragment.requireActivity(), menuTitle, new TaggedDelegate(fragment, 12));
                    }
                } else {
                    // Pending edits end editing mode before the dialog opens.
                    if (fragment.hasChanges) {
                        fragment.setEditing(false);
                    }
                    ArrayList arrayList = fragment.groups;
                    // position must be a valid index into groups, or get throws
                    // IndexOutOfBoundsException.
                    String currentGroupName = ((GroupItem) arrayList.get(position)).name;
                    if (fragment.getContext() != null) {
                        // The dialog is themed with AppTheme through a wrapper around the
                        // fragment's context; without a context no dialog is shown.
                        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(fragment.requireContext(), R.style.AppTheme);
                        View dialogView =
                                LayoutInflater.from(themeWrapper).inflate(
                                        R.layout.dialog_custom_group_text_input,
                                        null
                                );
                        TextInputLayout textInputLayout =
                                dialogView.findViewById(R.id.dialogInputLayout);
                        TextInputEditText textInputEditText =
                                dialogView.findViewById(R.id.dialogInputEditText);
                        textInputLayout.setHint(fragment.getString(R.string.custom_groups_dialog_name_hint));
                        if (textInputEditText != null) {
                            textInputEditText.setText(currentGroupName);
                            // Places the cursor after the prefilled name, so for a name of 6
                            // characters the selection is at 6.
                            textInputEditText.setSelection(
                                    textInputEditText.getText() != null ? textInputEditText.getText().length() : 0
                            );
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
                        builder
                                .setTitle(fragment.getString(R.string.dialog_renommer_le_groupe))
                                .setView(dialogView);
                        o_2 cancelListener = new o_2(
                                fragment, textInputEditText, 3
                        );
                        builder.setNegativeButton(R.string.text_annuler, cancelListener);
                        // The positive button gets a null listener here. DialogShowAction receives
                        // the field, the old name and the position, and is passed to
                        // RemoteFocus.prepareDialog with the dialog before show().
                        builder.setPositiveButton(R.string.btn_renommer, null);
                        DialogShowAction showAction = new DialogShowAction(
                                fragment, textInputEditText, currentGroupName, position, 1
                        );
                        AlertDialog alertDialog = builder.create();
                        RemoteFocus.prepareDialog(alertDialog, showAction);
                        DismissListener dismissListener = new DismissListener(
                                fragment, textInputEditText, 1
                        );
                        alertDialog.setOnDismissListener(dismissListener);
                        alertDialog.show();
                    }
                }
                break;
            }
            default: {
                GroupListFragment fragment = this.fragment;
                RecyclerView.LayoutManager layoutManager = fragment.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Focus is requested directly when the layout manager already has a view for
                    // this position.
                    View repV = layoutManager.findViewByPosition(position);
                    if (repV != null) {
                        repV.requestFocus();
                        break;
                    }
                }
                // The item has no view yet, so the recycler scrolls to it and a mode 0 task is
                // posted to run later, giving the scroll a chance to lay the item out before focus
                // is requested.
                fragment.recyclerView.scrollToPosition(position);
                fragment.recyclerView.post(new GroupListTask(fragment, position, 0));
                break;
            }
        }
    }
}
